// Stand-in for Minecraft's ChunkAccess (not the real class). Extra: ChunkAccess(ChunkPos) ctor.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
  private final ChunkPos pos;

  protected ChunkAccess(ChunkPos pos) {
    this.pos = pos;
  }

  /** getPos */
  public ChunkPos m_7697_() {
    return pos;
  }

  /** getHeight: the stand-in's chunks are empty down to the bottom of the world. */
  public int m_5885_(Heightmap.Types type, int x, int z) {
    return -64;
  }
}
