// Stand-in for Minecraft's InputConstants (not the real class): key codes are GLFW's values; a key
// is held down only over the client tick after the stand-in game's `key` line pressed it.
package com.mojang.blaze3d.platform;

public class InputConstants {
  public static final int KEY_ESCAPE = 256;
  public static final int KEY_RETURN = 257;
  public static final int KEY_TAB = 258;
  public static final int KEY_BACKSPACE = 259;
  public static final int KEY_DELETE = 261;
  public static final int KEY_RIGHT = 262;
  public static final int KEY_LEFT = 263;
  public static final int KEY_NUMPADENTER = 335;

  /** Stand-in extra: the key the stand-in game holds down now, -1 for none. */
  public static int held = -1;

  /** isKeyDown */
  public static boolean m_84830_(long window, int key) {
    return key == held;
  }

  public enum Type {
    KEYSYM
  }
}
