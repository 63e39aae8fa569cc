// Stand-in for Minecraft's AbstractContainerEventHandler (not the real class): routes input to its
// children. A click goes to the first child that takes it, which becomes focused; keys and typed
// characters go to the focused child; drags to the focused child while the left button is held;
// releases and the wheel to the child under the pointer.
package net.minecraft.client.gui.components.events;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
  private @Nullable GuiEventListener focused;
  private boolean dragging;
  private boolean selfFocused;

  @Override
  public @Nullable GuiEventListener m_7222_() {
    return focused;
  }

  @Override
  public void m_7522_(@Nullable GuiEventListener l) {
    if (focused == l) return;
    GuiEventListener old = focused;
    focused = l;
    if (old != null) old.m_93692_(false);
    if (l != null) l.m_93692_(true);
  }

  @Override
  public boolean m_7282_() {
    return dragging;
  }

  @Override
  public void m_7897_(boolean dragging) {
    this.dragging = dragging;
  }

  @Override
  public void m_93692_(boolean focused) {
    this.selfFocused = focused;
  }

  @Override
  public boolean m_93696_() {
    return selfFocused;
  }

  private @Nullable GuiEventListener childAt(double mx, double my) {
    for (GuiEventListener child : m_6702_()) {
      if (child.m_5953_(mx, my)) return child;
    }
    return null;
  }

  @Override
  public boolean m_6375_(double mx, double my, int button) {
    for (GuiEventListener child : m_6702_()) {
      if (child.m_6375_(mx, my, button)) {
        m_7522_(child);
        if (button == 0) m_7897_(true);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean m_6348_(double mx, double my, int button) {
    m_7897_(false);
    GuiEventListener child = childAt(mx, my);
    return child != null && child.m_6348_(mx, my, button);
  }

  @Override
  public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
    return focused != null && dragging && button == 0 && focused.m_7979_(mx, my, button, dx, dy);
  }

  @Override
  public boolean m_6050_(double mx, double my, double delta) {
    GuiEventListener child = childAt(mx, my);
    return child != null && child.m_6050_(mx, my, delta);
  }

  @Override
  public boolean m_7933_(int key, int scan, int mods) {
    return focused != null && focused.m_7933_(key, scan, mods);
  }

  @Override
  public boolean m_5534_(char c, int mods) {
    return focused != null && focused.m_5534_(c, mods);
  }
}
