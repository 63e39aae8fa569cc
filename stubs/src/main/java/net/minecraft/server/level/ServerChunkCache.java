// Stand-in for Minecraft's ServerChunkCache (not the real class): only chunks that were load()ed
// exist. Extra: load(cx, cz).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache extends ChunkSource {
  private final Map<Long, LevelChunk> chunks = new HashMap<>();

  /** Extra: the chunk at cx, cz, made (empty) when not loaded yet. */
  public LevelChunk load(int cx, int cz) {
    return chunks.computeIfAbsent(ChunkPos.m_45589_(cx, cz), k -> new LevelChunk(new ChunkPos(cx, cz)));
  }

  /** getChunkNow: null when not loaded. */
  public @Nullable LevelChunk m_7131_(int cx, int cz) {
    return chunks.get(ChunkPos.m_45589_(cx, cz));
  }

  @Override
  public @Nullable LevelChunk m_62227_(int cx, int cz, boolean load) {
    return load ? load(cx, cz) : m_7131_(cx, cz);
  }
}
