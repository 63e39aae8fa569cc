// Stand-in for Minecraft's I18n (not the real class): a key exists when the stand-in's English
// tables translate it.
package net.minecraft.client.resources.language;

import standin.Lang;

public class I18n {
  /** exists */
  public static boolean m_118936_(String key) {
    return !Lang.translate(key).equals(key);
  }
}
