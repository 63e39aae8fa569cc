// Stand-in for Minecraft's RenderTarget (not the real class): a framebuffer with a size and
// made-up GL names; binding, clearing and filtering are no-ops.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
  private static int nextId = 1;

  public int f_83915_; // width
  public int f_83916_; // height
  public int f_83920_ = nextId++; // frameBufferId
  private final int colorTexture = nextId++;

  /** Stand-in ctor: the stand-in window's framebuffer size (854x480). */
  public RenderTarget() {
    this(854, 480);
  }

  protected RenderTarget(int width, int height) {
    this.f_83915_ = width;
    this.f_83916_ = height;
  }

  /** bindWrite */
  public void m_83947_(boolean setViewport) {}

  /** destroyBuffers */
  public void m_83930_() {}

  /** getColorTextureId */
  public int m_83975_() {
    return colorTexture;
  }

  /** setClearColor */
  public void m_83931_(float r, float g, float b, float a) {}

  /** setFilterMode */
  public void m_83936_(int filter) {}

  /** clear */
  public void m_83954_(boolean onOsx) {}
}
