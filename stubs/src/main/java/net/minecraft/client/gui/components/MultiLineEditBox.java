// Stand-in for Minecraft's MultiLineEditBox (not the real class): a multi-line text area that
// really edits. Typing (when visible and focused) inserts at the caret, Enter starts a new line;
// Backspace/Delete/Left/Right/Up/Down/Home/End work; the character limit (default none) holds for
// every change; the value listener hears every change and every setValue.
// Drawing: m_239197_ (renderContents) draws the wrapped lines 4 px in, or the placeholder while
// empty and not focused; there is no border or background.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class MultiLineEditBox extends AbstractWidget {
  /** Inner padding, in GUI pixels. */
  protected static final int PADDING = 4;

  /** font */
  protected final Font font;
  /** placeholder */
  protected final Component placeholder;
  private String value = "";
  private int limit = Integer.MAX_VALUE;
  private int cursor;
  private int frame;
  private Consumer<String> listener = s -> {};

  public MultiLineEditBox(Font font, int x, int y, int w, int h, Component placeholder, Component message) {
    super(x, y, w, h, message);
    this.font = font;
    this.placeholder = placeholder;
  }

  /** tick: caret blink. */
  public void m_239213_() {
    frame++;
  }

  /** setCharacterLimit */
  public void m_239313_(int max) {
    if (max < 0) throw new IllegalArgumentException("Character limit cannot be negative");
    this.limit = max;
  }

  /** setValue: cut to the character limit, caret at the end; fires the listener. */
  public void m_240159_(String value) {
    this.value = value.length() > limit ? value.substring(0, limit) : value;
    cursor = this.value.length();
    listener.accept(this.value);
  }

  /** setValueListener */
  public void m_239273_(Consumer<String> listener) {
    this.listener = listener;
  }

  private boolean canConsumeInput() {
    return f_93624_ && m_93696_();
  }

  @Override
  public boolean m_5534_(char c, int mods) {
    if (!canConsumeInput() || !EditBox.allowed(c)) return false;
    insert(String.valueOf(c));
    return true;
  }

  @Override
  public boolean m_7933_(int key, int scan, int mods) {
    if (!canConsumeInput()) return false;
    switch (key) {
      case InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> insert("\n");
      case InputConstants.KEY_BACKSPACE -> { if (cursor > 0) replace(cursor - 1, cursor, ""); }
      case InputConstants.KEY_DELETE -> { if (cursor < value.length()) replace(cursor, cursor + 1, ""); }
      case InputConstants.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
      case InputConstants.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
      case 264 -> vertical(1);
      case 265 -> vertical(-1);
      case 268 -> cursor = value.lastIndexOf('\n', cursor - 1) + 1;
      case 269 -> cursor = lineEnd(cursor);
      default -> { return false; }
    }
    return true;
  }

  private int lineEnd(int from) {
    int nl = value.indexOf('\n', from);
    return nl < 0 ? value.length() : nl;
  }

  /** Moves the caret to the same column of the line above (-1) or below (1). */
  private void vertical(int dir) {
    int start = value.lastIndexOf('\n', cursor - 1) + 1;
    int column = cursor - start;
    if (dir < 0) {
      if (start == 0) return;
      int prev = value.lastIndexOf('\n', start - 2) + 1;
      cursor = Math.min(prev + column, start - 1);
    } else {
      int end = lineEnd(cursor);
      if (end >= value.length()) return;
      cursor = Math.min(end + 1 + column, lineEnd(end + 1));
    }
  }

  private void insert(String s) {
    int room = limit - value.length();
    if (room <= 0) return;
    if (s.length() > room) s = s.substring(0, room);
    replace(cursor, cursor, s);
    cursor += s.length();
  }

  private void replace(int from, int to, String s) {
    value = value.substring(0, from) + s + value.substring(to);
    cursor = from;
    listener.accept(value);
  }

  /** A click puts the caret at the end. */
  @Override
  public void m_5716_(double mx, double my) {
    cursor = value.length();
  }

  @Override
  protected void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
    m_239197_(g, mx, my, partialTick);
  }

  /** renderContents: the wrapped value, or the placeholder while empty and not focused. */
  protected void m_239197_(GuiGraphics g, int mx, int my, float partialTick) {
    int x = f_93620_ + PADDING, y = f_93621_ + PADDING;
    if (value.isEmpty() && !m_93696_()) {
      for (FormattedCharSequence line : font.m_92923_(placeholder, f_93618_ - 2 * PADDING)) {
        g.m_280649_(font, line, x, y, 0xFF808080, false);
        y += 9;
      }
      return;
    }
    List<FormattedCharSequence> lines = font.m_92923_(Component.m_237113_(value), f_93618_ - 2 * PADDING);
    // Only as many lines as fit, the last ones when the text is taller than the box.
    int fit = Math.max(1, (f_93619_ - 2 * PADDING) / 9);
    for (int i = Math.max(0, lines.size() - fit); i < lines.size(); i++) {
      g.m_280649_(font, lines.get(i), x, y, 0xFFE0E0E0, false);
      y += 9;
    }
  }
}
