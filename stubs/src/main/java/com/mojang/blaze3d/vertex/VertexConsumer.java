// Stand-in for Minecraft's VertexConsumer (not the real interface): takes vertex data and keeps none.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
  /** uv */
  VertexConsumer m_7421_(float u, float v);

  /** endVertex */
  void m_5752_();
}
