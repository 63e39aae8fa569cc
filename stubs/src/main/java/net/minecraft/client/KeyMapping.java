// Stand-in for Minecraft's KeyMapping (not the real class): a named binding to one key that counts
// presses; the stand-in game presses keys with press(keyCode).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;

public class KeyMapping {
  /** Stand-in extra: every mapping made so far, in creation order (one per name). */
  public static final List<KeyMapping> ALL = new ArrayList<>();
  /** Key code of an unbound mapping. */
  static final int UNBOUND = -1;
  /** Stand-in codes of mouse buttons: MOUSE - button, never a keyboard key. */
  static final int MOUSE = -100;

  private final String name;
  private final String category;
  private final int key;
  private int clicks;

  /** Forge ctor. */
  public KeyMapping(String name, IKeyConflictContext ctx, InputConstants.Type type, int key, String category) {
    this.name = name;
    this.category = category;
    this.key = key;
    ALL.removeIf(k -> k.name.equals(name));
    ALL.add(this);
  }

  /** Stand-in extra: one press of a key, counted by every mapping bound to it. */
  public static void press(int keyCode) {
    for (KeyMapping k : ALL) {
      if (k.key == keyCode && keyCode != UNBOUND) k.clicks++;
    }
  }

  /** getName: the mapping's translation key. */
  public String m_90860_() {
    return name;
  }

  /** consumeClick: true once for every press not consumed yet. */
  public boolean m_90859_() {
    if (clicks == 0) return false;
    clicks--;
    return true;
  }

  /** matches: the key is the bound keyboard key. */
  public boolean m_90832_(int keysym, int scancode) {
    return key != UNBOUND && keysym == key;
  }

  /** same: bound to the same key as other. */
  public boolean m_90850_(KeyMapping other) {
    return key == other.key;
  }

  /** isUnbound */
  public boolean m_90862_() {
    return key == UNBOUND;
  }

  /** getTranslatedKeyMessage: the bound key's name, e.g. "Up Arrow". */
  public Component m_90863_() {
    return Component.m_237113_(keyName(key));
  }

  /** The English name of a GLFW key code (or stand-in mouse code). */
  static String keyName(int key) {
    if (key == UNBOUND) return "Not Bound";
    if (key <= MOUSE) return "Button " + (MOUSE - key + 1);
    if (key > 32 && key < 97) return String.valueOf((char) key);
    if (key >= 290 && key <= 314) return "F" + (key - 289);
    if (key >= 320 && key <= 329) return "Keypad " + (key - 320);
    return switch (key) {
      case 32 -> "Space";
      case 256 -> "Escape";
      case 257 -> "Enter";
      case 258 -> "Tab";
      case 259 -> "Backspace";
      case 260 -> "Insert";
      case 261 -> "Delete";
      case 262 -> "Right Arrow";
      case 263 -> "Left Arrow";
      case 264 -> "Down Arrow";
      case 265 -> "Up Arrow";
      case 266 -> "Page Up";
      case 267 -> "Page Down";
      case 268 -> "Home";
      case 269 -> "End";
      case 335 -> "Keypad Enter";
      case 340 -> "Left Shift";
      case 341 -> "Left Control";
      case 342 -> "Left Alt";
      case 344 -> "Right Shift";
      case 345 -> "Right Control";
      case 346 -> "Right Alt";
      default -> "Key " + key;
    };
  }

  @Override
  public String toString() {
    return name + " (" + category + "): " + keyName(key);
  }
}
