// Stand-in for Minecraft's TrueTypeGlyphProvider (not the real class): rasterizes nothing, so it
// offers no glyphs (fonts built on it fall through to the next provider). It owns the font
// buffer and font info it is given and frees them on close.
package com.mojang.blaze3d.font;

import java.nio.ByteBuffer;

import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;
import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.system.MemoryUtil;

public class TrueTypeGlyphProvider implements GlyphProvider {
  private ByteBuffer font;
  private STBTTFontinfo info;

  public TrueTypeGlyphProvider(ByteBuffer font, STBTTFontinfo info, float size, float oversample, float shiftX, float shiftY, String skip) {
    this.font = font;
    this.info = info;
  }

  @Override
  public IntSet m_6990_() {
    return IntSets.EMPTY_SET;
  }

  @Override
  public void close() {
    if (info != null) {
      info.free();
      info = null;
    }
    if (font != null) {
      MemoryUtil.memFree(font);
      font = null;
    }
  }
}
