// Stand-in for Minecraft's DynamicTexture (not the real class): owns its NativeImage (closed with
// the texture); upload and filters are no-ops.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import org.jetbrains.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {
  @Nullable
  private NativeImage pixels;

  public DynamicTexture(NativeImage image) {
    this.pixels = image;
  }

  public DynamicTexture(int w, int h, boolean calloc) {
    this.pixels = new NativeImage(w, h, calloc);
  }

  /** setFilter */
  public void m_117960_(boolean blur, boolean mipmap) {}

  /** upload */
  public void m_117985_() {}

  /** getPixels */
  @Nullable
  public NativeImage m_117991_() {
    return pixels;
  }

  @Override
  public void close() {
    if (pixels != null) {
      pixels.close();
      pixels = null;
    }
    super.close();
  }
}
