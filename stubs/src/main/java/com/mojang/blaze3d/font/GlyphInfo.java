// Stand-in for Minecraft's GlyphInfo (not the real interface): one glyph's metrics.
package com.mojang.blaze3d.font;

import java.util.function.Function;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;

public interface GlyphInfo {
  /** getAdvance */
  float m_7403_();

  /** getAdvance(bold): one bold offset wider when bold. */
  default float m_83827_(boolean bold) {
    return m_7403_() + (bold ? m_5619_() : 0F);
  }

  /** getBoldOffset */
  default float m_5619_() {
    return 1F;
  }

  /** getShadowOffset */
  default float m_5645_() {
    return 1F;
  }

  /** bake: hands the glyph's bitmap to the stitcher. */
  BakedGlyph m_213604_(Function<SheetGlyphInfo, BakedGlyph> stitch);
}
