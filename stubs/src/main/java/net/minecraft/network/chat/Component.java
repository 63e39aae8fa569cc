// Stand-in for Minecraft's Component (not the real class): chat text. Translatable text is looked up
// through standin.Lang (the en_us.json files on the classpath).
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
  /** literal */
  static MutableComponent m_237113_(String text) {
    return new MutableComponent(MutableComponent.Kind.LITERAL, text, new Object[0]);
  }

  /** translatable */
  static MutableComponent m_237115_(String key) {
    return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, new Object[0]);
  }

  /** translatable with args (Components among them are substituted by their text) */
  static MutableComponent m_237110_(String key, Object... args) {
    return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, args == null ? new Object[0] : args);
  }

  /** keybind: the text is the key bound to the mapping of that name (the name translated if none) */
  static MutableComponent m_237117_(String name) {
    return new MutableComponent(MutableComponent.Kind.KEYBIND, name, new Object[0]);
  }

  /** empty */
  static MutableComponent m_237119_() {
    return new MutableComponent(MutableComponent.Kind.LITERAL, "", new Object[0]);
  }

  /** getVisualOrderText: the code points of getString(), unstyled, indexed by char position. */
  default FormattedCharSequence m_7532_() {
    String s = getString();
    return sink -> {
      for (int i = 0; i < s.length(); ) {
        int cp = s.codePointAt(i);
        if (!sink.m_6411_(i, Style.f_131099_, cp)) return false;
        i += Character.charCount(cp);
      }
      return true;
    };
  }
}
