// Stand-in for Minecraft's ConfirmLinkScreen (not the real class): asks whether to open a link.
// No buttons: Enter answers yes, Escape no (the callback decides what comes next); it draws the
// question and the link.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
  private final BooleanConsumer callback;
  private final String url;

  public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
    super(Component.m_237115_(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"));
    this.callback = callback;
    this.url = url;
  }

  @Override
  public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
    g.m_280614_(f_96547_, f_96539_, 10, f_96544_ / 2 - 20, 0xFFFFFF, true);
    g.m_280056_(f_96547_, url, 10, f_96544_ / 2 - 8, 0xFFFFFF, true);
    g.m_280056_(f_96547_, "[Enter] Yes   [Esc] No", 10, f_96544_ / 2 + 12, 0xA0A0A0, true);
    super.m_88315_(g, mx, my, partial);
  }

  @Override
  public boolean m_7933_(int key, int scan, int mods) {
    if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
      callback.accept(true);
      return true;
    }
    if (key == InputConstants.KEY_ESCAPE) {
      callback.accept(false);
      return true;
    }
    return super.m_7933_(key, scan, mods);
  }
}
