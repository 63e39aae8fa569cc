// Stand-in for Minecraft's NativeImage (not the real class): keeps its pixels on the Java heap as
// ints in ABGR order (alpha high, red low), as the game's images do. Reading a GL texture back
// is a no-op (there is no GL); PNG encoding uses javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
  private final NativeImage.Format format;
  private final int width;
  private final int height;
  private int[] pixels;

  public NativeImage(int width, int height, boolean calloc) {
    this(NativeImage.Format.RGBA, width, height, calloc);
  }

  public NativeImage(NativeImage.Format format, int width, int height, boolean calloc) {
    if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size: " + width + "x" + height);
    this.format = format;
    this.width = width;
    this.height = height;
    this.pixels = new int[width * height];
  }

  /** getWidth */
  public int m_84982_() {
    return width;
  }

  /** getHeight */
  public int m_85084_() {
    return height;
  }

  /** getPixelRGBA: the ABGR int at x, y. */
  public int m_84985_(int x, int y) {
    return data()[index(x, y)];
  }

  /** setPixelRGBA: stores an ABGR int at x, y. */
  public void m_84988_(int x, int y, int abgr) {
    data()[index(x, y)] = abgr;
  }

  /**
   * downloadTexture: there is no GL texture to read, so the pixels stay as they are; opaque makes
   * every pixel's alpha 255, as the game does after reading.
   */
  public void m_85045_(int level, boolean opaque) {
    int[] px = data();
    if (opaque) for (int i = 0; i < px.length; i++) px[i] |= 0xFF000000;
  }

  /** copyFrom: same size required. */
  public void m_85054_(NativeImage other) {
    if (other.width != width || other.height != height || other.format != format) {
      throw new IllegalArgumentException("Image formats don't match");
    }
    System.arraycopy(other.data(), 0, data(), 0, width * height);
  }

  /** asByteArray: the image as PNG bytes (with alpha). */
  public byte[] m_85121_() throws IOException {
    int[] px = data();
    BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    int[] argb = new int[px.length];
    for (int i = 0; i < px.length; i++) {
      int c = px[i];
      // ABGR -> ARGB: swap the red and blue bytes.
      argb[i] = (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
    }
    out.setRGB(0, 0, width, height, argb, 0, width);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (!ImageIO.write(out, "png", bytes)) throw new IOException("No PNG writer");
    return bytes.toByteArray();
  }

  /** flipY: turns the rows upside down. */
  public void m_85122_() {
    int[] px = data();
    int[] row = new int[width];
    for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
      System.arraycopy(px, top * width, row, 0, width);
      System.arraycopy(px, bottom * width, px, top * width, width);
      System.arraycopy(row, 0, px, bottom * width, width);
    }
  }

  /** Frees the pixels; using the image afterwards throws, as in the game. */
  @Override
  public void close() {
    pixels = null;
  }

  private int[] data() {
    int[] px = pixels;
    if (px == null) throw new IllegalStateException("Image is not allocated.");
    return px;
  }

  private int index(int x, int y) {
    if (x < 0 || y < 0 || x >= width || y >= height) {
      throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
    }
    return y * width + x;
  }

  public enum Format {
    RGBA
  }
}
