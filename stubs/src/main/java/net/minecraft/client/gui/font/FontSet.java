// Stand-in for Minecraft's FontSet (not the real class): keeps its glyph providers; every glyph
// it is asked for is the missing glyph (nothing is rasterised).
package net.minecraft.client.gui.font;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.GlyphProvider;

import net.minecraft.client.gui.font.glyphs.SpecialGlyphs;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public class FontSet implements AutoCloseable {
  private final ResourceLocation name;
  private final List<GlyphProvider> providers = new ArrayList<>();

  public FontSet(TextureManager tm, ResourceLocation name) {
    this.name = name;
  }

  /** reload: takes the providers (closing the old ones). */
  public void m_95071_(List<GlyphProvider> providers) {
    close();
    this.providers.addAll(providers);
  }

  /** getGlyphInfo: the missing glyph. */
  public GlyphInfo m_243128_(int codepoint, boolean filterFishy) {
    return SpecialGlyphs.MISSING;
  }

  @Override
  public void close() {
    for (GlyphProvider p : providers) p.close();
    providers.clear();
  }

  @Override
  public String toString() {
    return "FontSet " + name;
  }
}
