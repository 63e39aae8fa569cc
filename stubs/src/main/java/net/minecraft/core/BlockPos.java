// Stand-in for Minecraft's BlockPos (not the real class): the coordinates of a block.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
  /** ZERO */
  public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

  public BlockPos(int x, int y, int z) {
    super(x, y, z);
  }

  /** getCenter */
  public Vec3 m_252807_() {
    return new Vec3(m_123341_() + 0.5, m_123342_() + 0.5, m_123343_() + 0.5);
  }

  /** containing: the block holding a position (floored coordinates). */
  public static BlockPos m_274446_(Position pos) {
    if (pos instanceof Vec3 v)
      return new BlockPos((int) Math.floor(v.f_82479_), (int) Math.floor(v.f_82480_), (int) Math.floor(v.f_82481_));
    return f_121853_;
  }

  public static class MutableBlockPos extends BlockPos {
    public MutableBlockPos() {
      super(0, 0, 0);
    }

    /** set */
    public BlockPos.MutableBlockPos m_122178_(int x, int y, int z) {
      setCoords(x, y, z);
      return this;
    }
  }
}
