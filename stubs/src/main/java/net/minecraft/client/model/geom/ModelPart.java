// Stand-in for Minecraft's ModelPart (not the real class): just the three rotations.
package net.minecraft.client.model.geom;

public final class ModelPart {
  public float f_104203_; // xRot
  public float f_104204_; // yRot
  public float f_104205_; // zRot

  /** Stand-in ctor: an unrotated part with no cubes. */
  public ModelPart() {}
}
