// Stand-in for Minecraft's Toast (not the real class): a popup in the top-right corner.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
  /** NO_TOKEN */
  Object f_94894_ = new Object();

  /** render: time is ms since the toast first showed; HIDE removes it. */
  Toast.Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long time);

  /** getToken */
  default Object m_7283_() {
    return f_94894_;
  }

  /** width */
  default int m_7828_() {
    return 160;
  }

  enum Visibility {
    SHOW,
    HIDE
  }
}
