// Stand-in for Minecraft's SheetGlyphInfo (not the real interface): a glyph bitmap to upload.
package com.mojang.blaze3d.font;

public interface SheetGlyphInfo {
  /** getPixelWidth */
  int m_213962_();

  /** getPixelHeight */
  int m_213961_();

  /** upload to the atlas at x, y */
  void m_213958_(int x, int y);

  /** isColored */
  boolean m_213965_();

  /** getOversample */
  float m_213963_();

  /** getBearingX */
  default float m_213964_() {
    return 0F;
  }

  /** getBearingY */
  default float m_213960_() {
    return 0F;
  }
}
