// Stand-in for Minecraft's EditBox (not the real class): a one-line text field that really edits.
// Typing (when visible and focused) inserts at the caret; Backspace/Delete/Left/Right/Home/End
// work; the max length (default 32) and the filter hold for every change; the responder hears
// every change and every setValue.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class EditBox extends AbstractWidget {
  private final Font font;
  private String value = "";
  private int maxLength = 32;
  private int cursor;
  /** Index of the first character shown (the field scrolls to keep the caret in view). */
  private int displayPos;
  private boolean bordered = true;
  private boolean canLoseFocus = true;
  private int textColor = 0xE0E0E0;
  private int frame;
  private Predicate<String> filter = s -> true;
  private @Nullable Consumer<String> responder;

  public EditBox(Font font, int x, int y, int w, int h, Component message) {
    super(x, y, w, h, message);
    this.font = font;
  }

  /** tick: caret blink. */
  public void m_94120_() {
    frame++;
  }

  /** setValue: ignored when the filter rejects it; cut to the max length; fires the responder. */
  public void m_94144_(String value) {
    if (!filter.test(value)) return;
    this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    cursor = this.value.length();
    changed();
  }

  /** getValue */
  public String m_94155_() {
    return value;
  }

  /** setResponder */
  public void m_94151_(Consumer<String> responder) {
    this.responder = responder;
  }

  /** setFilter */
  public void m_94153_(Predicate<String> filter) {
    this.filter = filter;
  }

  /** setBordered */
  public void m_94182_(boolean bordered) {
    this.bordered = bordered;
  }

  /** setCanLoseFocus */
  public void m_94190_(boolean b) {
    this.canLoseFocus = b;
  }

  /** setVisible */
  public void m_94194_(boolean visible) {
    this.f_93624_ = visible;
  }

  /** setMaxLength: a longer value is cut (and the responder hears it). */
  public void m_94199_(int max) {
    this.maxLength = max;
    if (value.length() > max) {
      value = value.substring(0, max);
      cursor = Math.min(cursor, value.length());
      changed();
    }
  }

  /** setTextColor */
  public void m_94202_(int rgb) {
    this.textColor = rgb;
  }

  @Override
  public void m_93692_(boolean focused) {
    if (canLoseFocus || focused) super.m_93692_(focused);
  }

  private boolean canConsumeInput() {
    return f_93624_ && m_93696_();
  }

  /** Chat-allowed characters: printable, not the section sign. */
  static boolean allowed(char c) {
    return c >= ' ' && c != 127 && c != '\u00a7';
  }

  @Override
  public boolean m_5534_(char c, int mods) {
    if (!canConsumeInput() || !allowed(c)) return false;
    insert(String.valueOf(c));
    return true;
  }

  @Override
  public boolean m_7933_(int key, int scan, int mods) {
    if (!canConsumeInput()) return false;
    switch (key) {
      case InputConstants.KEY_BACKSPACE -> { if (cursor > 0) replace(cursor - 1, cursor, ""); }
      case InputConstants.KEY_DELETE -> { if (cursor < value.length()) replace(cursor, cursor + 1, ""); }
      case InputConstants.KEY_RIGHT -> moveTo(cursor + 1);
      case InputConstants.KEY_LEFT -> moveTo(cursor - 1);
      case 268 -> moveTo(0);
      case 269 -> moveTo(value.length());
      default -> { return false; }
    }
    return true;
  }

  /** Inserts at the caret what fits in the max length, if the filter takes the result. */
  private void insert(String s) {
    int room = maxLength - value.length();
    if (room <= 0) return;
    if (s.length() > room) s = s.substring(0, room);
    if (replace(cursor, cursor, s)) cursor += s.length();
    scroll();
  }

  private boolean replace(int from, int to, String s) {
    String next = value.substring(0, from) + s + value.substring(to);
    if (!filter.test(next)) return false;
    value = next;
    cursor = from;
    changed();
    return true;
  }

  private void moveTo(int pos) {
    cursor = Math.max(0, Math.min(value.length(), pos));
    scroll();
  }

  private void changed() {
    scroll();
    if (responder != null) responder.accept(value);
  }

  private int inner() {
    return bordered ? f_93618_ - 8 : f_93618_;
  }

  private void scroll() {
    displayPos = Math.min(displayPos, value.length());
    if (cursor < displayPos) displayPos = cursor;
    while (displayPos < cursor && font.m_92895_(value.substring(displayPos, cursor)) > inner()) displayPos++;
  }

  /** A click puts the caret at the clicked character. */
  @Override
  public void m_5716_(double mx, double my) {
    int x = (int) mx - (bordered ? f_93620_ + 4 : f_93620_);
    moveTo(displayPos + font.m_92834_(value.substring(displayPos), x).length());
  }

  @Override
  protected void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
    int x = bordered ? f_93620_ + 4 : f_93620_;
    int y = bordered ? f_93621_ + (f_93619_ - 8) / 2 : f_93621_;
    String shown = font.m_92834_(value.substring(displayPos), inner());
    g.m_280056_(font, shown, x, y, textColor, true);
    if (m_93696_() && frame / 6 % 2 == 0) {
      int cx = x + font.m_92895_(value.substring(displayPos, Math.max(displayPos, cursor)));
      g.m_280509_(cx, y - 1, cx + 1, y + 10, 0xFFD0D0D0);
    }
  }
}
