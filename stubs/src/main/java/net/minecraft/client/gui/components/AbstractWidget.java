// Stand-in for Minecraft's AbstractWidget (not the real class): a rectangle on a screen that can
// be visible, active and focused; a left click inside it reaches onClick.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
  /** x */
  protected int f_93620_;
  /** y */
  protected int f_93621_;
  /** width */
  protected int f_93618_;
  /** height */
  protected int f_93619_;
  /** active */
  public boolean f_93623_ = true;
  /** visible */
  public boolean f_93624_ = true;
  /** message */
  protected Component f_93616_;
  private boolean focused;

  public AbstractWidget(int x, int y, int width, int height, Component message) {
    this.f_93620_ = x;
    this.f_93621_ = y;
    this.f_93618_ = width;
    this.f_93619_ = height;
    this.f_93616_ = message;
  }

  /** render: draws the widget when visible. */
  @Override
  public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
    if (f_93624_) m_87963_(g, mx, my, partialTick);
  }

  /** renderWidget: what the widget draws. */
  protected abstract void m_87963_(GuiGraphics g, int mx, int my, float partialTick);

  /** onClick: a left click landed inside. */
  public void m_5716_(double mx, double my) {}

  @Override
  public boolean m_6375_(double mx, double my, int button) {
    if (!f_93623_ || !f_93624_ || button != 0 || !m_5953_(mx, my)) return false;
    m_5716_(mx, my);
    return true;
  }

  @Override
  public boolean m_5953_(double mx, double my) {
    return f_93623_ && f_93624_ && mx >= f_93620_ && my >= f_93621_
        && mx < f_93620_ + f_93618_ && my < f_93621_ + f_93619_;
  }

  /** isFocused */
  @Override
  public boolean m_93696_() {
    return focused;
  }

  /** setFocused */
  @Override
  public void m_93692_(boolean focused) {
    this.focused = focused;
  }

  /** setY */
  public void m_253211_(int y) {
    this.f_93621_ = y;
  }
}
