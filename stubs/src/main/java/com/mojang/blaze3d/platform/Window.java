// Stand-in for Minecraft's Window (not the real class): an 854x480 framebuffer at GUI scale 2,
// so 427x240 GUI units; there is no GLFW window behind it (handle 0).
package com.mojang.blaze3d.platform;

public final class Window {
  /** Stand-in ctor for the stand-in Minecraft. */
  public Window() {}

  /** getWindow: the GLFW handle, 0 (none). */
  public long m_85439_() {
    return 0L;
  }

  /** getGuiScaledWidth */
  public int m_85445_() {
    return 427;
  }

  /** getGuiScaledHeight */
  public int m_85446_() {
    return 240;
  }

  /** getGuiScale */
  public double m_85449_() {
    return 2.0;
  }
}
