// Stand-in for Minecraft's BakedGlyph (not the real class): a glyph placed on an atlas; empty.
package net.minecraft.client.gui.font.glyphs;

public class BakedGlyph {
  /** Stand-in ctor. */
  public BakedGlyph() {}
}
