// Stand-in for Minecraft's ChunkSource (not the real class): no chunk unless a subclass has one.
package net.minecraft.world.level.chunk;

import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource {
  /** getChunk */
  public @Nullable LevelChunk m_62227_(int cx, int cz, boolean load) {
    return null;
  }
}
