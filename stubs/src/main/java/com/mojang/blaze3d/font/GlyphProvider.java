// Stand-in for Minecraft's GlyphProvider (not the real interface): a source of glyphs.
package com.mojang.blaze3d.font;

import it.unimi.dsi.fastutil.ints.IntSet;
import org.jetbrains.annotations.Nullable;

public interface GlyphProvider extends AutoCloseable {
  @Override
  default void close() {}

  /** getGlyph: null when this provider has no glyph for the code point. */
  @Nullable
  default GlyphInfo m_214022_(int codepoint) {
    return null;
  }

  /** getSupportedGlyphs */
  IntSet m_6990_();
}
