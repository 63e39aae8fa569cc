// Stand-in for Minecraft's GlStateManager (not the real class): no GL calls.
package com.mojang.blaze3d.platform;

public class GlStateManager {
  public static void _glBindFramebuffer(int target, int fb) {}

  public static void _glBlitFrameBuffer(int sx0, int sy0, int sx1, int sy1, int dx0, int dy0, int dx1, int dy1, int mask, int filter) {}
}
