// Stand-in for Minecraft's SpecialGlyphs (not the real class): the missing-character glyph.
package net.minecraft.client.gui.font.glyphs;

import java.util.function.Function;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.SheetGlyphInfo;

public enum SpecialGlyphs implements GlyphInfo {
  MISSING;

  /** getAdvance */
  @Override
  public float m_7403_() {
    return 6F;
  }

  /** bake: nothing goes to an atlas. */
  @Override
  public BakedGlyph m_213604_(Function<SheetGlyphInfo, BakedGlyph> stitch) {
    return new BakedGlyph();
  }
}
