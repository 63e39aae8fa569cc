// Stand-in for Minecraft's BlockEntity (not the real class): a block with data at a position.
// Extra: BlockEntity(BlockPos) ctor.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public abstract class BlockEntity {
  private final BlockPos pos;

  protected BlockEntity(BlockPos pos) {
    this.pos = pos;
  }

  /** getBlockPos */
  public BlockPos m_58899_() {
    return pos;
  }
}
