// Stand-in for Minecraft's ContainerEventHandler (not the real class): a listener that holds
// child listeners, one of them focused.
package net.minecraft.client.gui.components.events;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface ContainerEventHandler extends GuiEventListener {
  /** children */
  List<? extends GuiEventListener> m_6702_();

  /** isDragging */
  boolean m_7282_();

  /** setDragging */
  void m_7897_(boolean dragging);

  /** getFocused */
  @Nullable GuiEventListener m_7222_();

  /** setFocused(listener) */
  void m_7522_(@Nullable GuiEventListener l);
}
