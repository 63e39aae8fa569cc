// Stand-in for Minecraft's GlobalPos (not the real class): a block position in a dimension.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Equality needs the same dimension key object, compared with ==, and equal block positions.
 */
public final class GlobalPos {
  private final ResourceKey<Level> dimension;
  private final BlockPos pos;

  private GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    this.dimension = dimension;
    this.pos = pos;
  }

  /** dimension */
  public ResourceKey<Level> m_122640_() {
    return dimension;
  }

  /** pos */
  public BlockPos m_122646_() {
    return pos;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof GlobalPos g && g.dimension == dimension && g.pos.equals(pos);
  }

  @Override
  public int hashCode() {
    return dimension.hashCode() * 31 + pos.hashCode();
  }

  @Override
  public String toString() {
    return dimension.m_135782_() + " " + pos;
  }
}
