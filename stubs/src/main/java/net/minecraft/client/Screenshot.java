// Stand-in for Minecraft's Screenshot (not the real class): nothing is rendered, so a blank image.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
  private Screenshot() {}

  /** takeScreenshot: a blank (transparent) image the size of the target. */
  public static NativeImage m_92279_(RenderTarget target) {
    return new NativeImage(Math.max(1, target.f_83915_), Math.max(1, target.f_83916_), true);
  }
}
