// Stand-in for Minecraft's LevelData (not the real class): a level's weather flags.
package net.minecraft.world.level.storage;

public interface LevelData {
  /** isRaining */
  boolean m_6533_();

  /** isThundering */
  boolean m_6534_();
}
