// Stand-in for Minecraft's Font (not the real class): a fixed-width measurer (6 px a character,
// lines 9 px apart) with real word wrapping; drawing is left to GuiGraphics, which records text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

import org.joml.Matrix4f;

public class Font {
  /** Width of every character, in GUI pixels. */
  static final int ADVANCE = 6;

  /** fonts: font id to its glyph set (read by reflection). */
  private final Function<ResourceLocation, FontSet> f_92713_;
  private final boolean filterFishyGlyphs;

  public Font(Function<ResourceLocation, FontSet> fonts, boolean filterFishyGlyphs) {
    this.f_92713_ = fonts;
    this.filterFishyGlyphs = filterFishyGlyphs;
  }

  /** width(text) */
  public int m_92852_(FormattedText text) {
    return m_92895_(text.getString());
  }

  /** width(string) */
  public int m_92895_(String text) {
    return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
  }

  /** width(sequence) */
  public int m_92724_(FormattedCharSequence text) {
    return m_92895_(plain(text));
  }

  /**
   * split: the text broken into lines no wider than maxWidth, at spaces where it can (the space
   * is dropped), inside a word where it can't, and at every '\n'. Empty text is one empty line.
   */
  public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
    List<FormattedCharSequence> out = new ArrayList<>();
    for (String line : wrap(text.getString(), maxWidth)) out.add(sequence(line));
    return out;
  }

  /** plainSubstrByWidth: the longest start of text no wider than width. */
  public String m_92834_(String text, int width) {
    int end = 0, w = 0;
    while (end < text.length()) {
      int cp = text.codePointAt(end);
      if (w + ADVANCE > width) break;
      w += ADVANCE;
      end += Character.charCount(cp);
    }
    return text.substring(0, end);
  }

  /** drawInBatch(String): nothing is drawn; returns the x after the text. */
  public int m_272078_(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, Font.DisplayMode mode, int background, int light, boolean bidi) {
    return (int) x + m_92895_(text) + (shadow ? 1 : 0);
  }

  /** drawInBatch(Component): nothing is drawn; returns the x after the text. */
  public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, Font.DisplayMode mode, int background, int light) {
    return (int) x + m_92852_(text) + (shadow ? 1 : 0);
  }

  /** drawInBatch(sequence): nothing is drawn; returns the x after the text. */
  public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, Font.DisplayMode mode, int background, int light) {
    return (int) x + m_92724_(text) + (shadow ? 1 : 0);
  }

  /** Stand-in glue: the plain text a sequence feeds. */
  public static String plain(FormattedCharSequence text) {
    StringBuilder sb = new StringBuilder();
    text.m_13731_((index, style, cp) -> {
      sb.appendCodePoint(cp);
      return true;
    });
    return sb.toString();
  }

  /** Stand-in glue: a plain string as a sequence (unstyled) that reads back as the string. */
  public static FormattedCharSequence sequence(String text) {
    return new Line(text);
  }

  private List<String> wrap(String text, int max) {
    List<String> lines = new ArrayList<>();
    for (String p : text.split("\n", -1)) {
      int start = 0;
      if (p.isEmpty()) lines.add("");
      while (start < p.length()) {
        int end = start, w = 0;
        while (end < p.length() && w + ADVANCE <= max) {
          w += ADVANCE;
          end += Character.charCount(p.codePointAt(end));
        }
        if (end >= p.length()) {
          lines.add(p.substring(start));
          break;
        }
        if (end == start) {
          // Not even one character fits: it gets a line of its own.
          end += Character.charCount(p.codePointAt(end));
        } else {
          int space = p.lastIndexOf(' ', end);
          if (space > start) {
            lines.add(p.substring(start, space));
            start = space + 1;
            continue;
          }
        }
        lines.add(p.substring(start, end));
        start = end;
      }
    }
    return lines;
  }

  /** A line of unstyled text. */
  private record Line(String text) implements FormattedCharSequence {
    @Override
    public boolean m_13731_(FormattedCharSink sink) {
      for (int i = 0; i < text.length(); ) {
        int cp = text.codePointAt(i);
        if (!sink.m_6411_(i, Style.f_131099_, cp)) return false;
        i += Character.charCount(cp);
      }
      return true;
    }

    @Override
    public String toString() {
      return text;
    }
  }

  public enum DisplayMode {
    NORMAL,
    SEE_THROUGH,
    POLYGON_OFFSET
  }
}
