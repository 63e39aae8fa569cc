// Stand-in for Minecraft's ChunkPos (not the real class): chunk coordinates. Extra: ChunkPos(x, z).
package net.minecraft.world.level;

public class ChunkPos {
  /** x (chunk) */
  public final int f_45578_;
  /** z (chunk) */
  public final int f_45579_;

  public ChunkPos(int x, int z) {
    f_45578_ = x;
    f_45579_ = z;
  }

  /** asLong: x in the low 32 bits, z in the high. */
  public static long m_45589_(int cx, int cz) {
    return (cx & 0xffffffffL) | (cz & 0xffffffffL) << 32;
  }

  /** getMinBlockX */
  public int m_45604_() {
    return f_45578_ << 4;
  }

  /** getMinBlockZ */
  public int m_45605_() {
    return f_45579_ << 4;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ChunkPos p && p.f_45578_ == f_45578_ && p.f_45579_ == f_45579_;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(m_45589_(f_45578_, f_45579_));
  }

  @Override
  public String toString() {
    return "[" + f_45578_ + ", " + f_45579_ + "]";
  }
}
