// Stand-in for Minecraft's BufferBuilder (not the real class): keeps no vertices, only whether a
// batch is being built (begin twice or end without begin throws, as in the game).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
  private boolean building;

  /** Stand-in ctor. */
  public BufferBuilder() {}

  /** begin */
  public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
    if (building) throw new IllegalStateException("Already building!");
    building = true;
  }

  /** end */
  public BufferBuilder.RenderedBuffer m_231175_() {
    if (!building) throw new IllegalStateException("Not building!");
    building = false;
    return new RenderedBuffer();
  }

  /** vertex(pose, x, y, z) */
  public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
    return this;
  }

  @Override
  public VertexConsumer m_7421_(float u, float v) {
    return this;
  }

  @Override
  public void m_5752_() {}

  /** A finished batch (empty). */
  public static class RenderedBuffer {
    RenderedBuffer() {}
  }
}
