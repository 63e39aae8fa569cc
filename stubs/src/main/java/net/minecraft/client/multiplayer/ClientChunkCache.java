// Stand-in for Minecraft's ClientChunkCache (not the real class): the client keeps no chunks.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public class ClientChunkCache extends ChunkSource {
  /** Stand-in ctor. */
  public ClientChunkCache() {}

  /** getChunk: none loaded. */
  public @Nullable LevelChunk m_62227_(int cx, int cz, boolean load) {
    return null;
  }
}
