// Stand-in for Minecraft's BlockState (not the real class): every block reads as air here.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class BlockState {
  /** Extra: the air state the stand-in's chunks return. */
  public static final BlockState AIR = new BlockState();
  private static final FluidState NO_FLUID = new FluidState();

  /** getFluidState */
  public FluidState m_60819_() {
    return NO_FLUID;
  }

  /** getMapColor */
  public MapColor m_284242_(BlockGetter level, BlockPos pos) {
    return MapColor.f_283808_;
  }
}
