// Stand-in for Minecraft's ServerLevelData (not the real class): the weather timers.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
  /** getClearWeatherTime */
  int m_6537_();

  /** getRainTime */
  int m_6531_();

  /** getThunderTime */
  int m_6558_();
}
