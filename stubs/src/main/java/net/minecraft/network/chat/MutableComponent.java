// Stand-in for Minecraft's MutableComponent (not the real class): a text part (literal, translatable or
// keybind) with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;
import standin.Lang;

public class MutableComponent implements Component {
  enum Kind { LITERAL, TRANSLATABLE, KEYBIND }

  private final Kind kind;
  private final String text; // literal text, translation key or key mapping name
  private final Object[] args;
  private Style style = Style.f_131099_;
  private final List<Component> siblings = new ArrayList<>();

  MutableComponent(Kind kind, String text, Object[] args) {
    this.kind = kind;
    this.text = text;
    this.args = args;
  }

  /** withStyle(format) */
  public MutableComponent m_130940_(ChatFormatting f) {
    style = style.withFormat(f);
    return this;
  }

  /** withStyle(op) */
  public MutableComponent m_130938_(UnaryOperator<Style> op) {
    style = op.apply(style);
    return this;
  }

  /** append(literal) */
  public MutableComponent m_130946_(String s) {
    return m_7220_(Component.m_237113_(s));
  }

  /** append */
  public MutableComponent m_7220_(Component c) {
    siblings.add(c);
    return this;
  }

  /** This part's own text, without the siblings. */
  private String own() {
    return switch (kind) {
      case LITERAL -> text;
      case TRANSLATABLE -> Lang.format(Lang.translate(text), args);
      case KEYBIND -> keybind(text);
    };
  }

  /** As the client resolves a keybind: the key bound to the mapping of that name, else the name translated. */
  private static String keybind(String name) {
    for (net.minecraft.client.KeyMapping k : net.minecraft.client.KeyMapping.ALL) {
      if (k.m_90860_().equals(name)) return k.m_90863_().getString();
    }
    return Lang.translate(name);
  }

  @Override
  public String getString() {
    if (siblings.isEmpty()) return own();
    StringBuilder sb = new StringBuilder(own());
    for (Component c : siblings) sb.append(c.getString());
    return sb.toString();
  }

  /** getVisualOrderText: own text in this style, then each sibling's sequence, indexed by char position. */
  @Override
  public FormattedCharSequence m_7532_() {
    String mine = own();
    List<FormattedCharSequence> rest = new ArrayList<>();
    List<Integer> starts = new ArrayList<>();
    int at = mine.length();
    for (Component c : siblings) {
      rest.add(c.m_7532_());
      starts.add(at);
      at += c.getString().length();
    }
    Style st = style;
    return sink -> {
      for (int i = 0; i < mine.length(); ) {
        int cp = mine.codePointAt(i);
        if (!sink.m_6411_(i, st, cp)) return false;
        i += Character.charCount(cp);
      }
      for (int k = 0; k < rest.size(); k++) {
        int base = starts.get(k);
        if (!rest.get(k).m_13731_((index, s, cp) -> sink.m_6411_(base + index, s, cp))) return false;
      }
      return true;
    };
  }

  @Override
  public String toString() {
    return getString();
  }
}
