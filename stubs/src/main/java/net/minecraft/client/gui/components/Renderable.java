// Stand-in for Minecraft's Renderable (not the real class): something a screen draws each frame.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
  /** render */
  void m_88315_(GuiGraphics g, int mx, int my, float partialTick);
}
