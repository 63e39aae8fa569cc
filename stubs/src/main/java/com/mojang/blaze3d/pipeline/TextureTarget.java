// Stand-in for Minecraft's TextureTarget (not the real class): an off-screen RenderTarget.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
  /** Stand-in ctor: the stand-in window's framebuffer size (854x480). */
  public TextureTarget() {}

  public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
    super(width, height);
  }
}
