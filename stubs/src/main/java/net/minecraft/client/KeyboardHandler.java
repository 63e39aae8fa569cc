// Stand-in for Minecraft's KeyboardHandler (not the real class): no system clipboard headless.
package net.minecraft.client;

public class KeyboardHandler {
  /** Stand-in ctor for the stand-in Minecraft. */
  public KeyboardHandler() {}

  /** setClipboard: no-op. */
  public void m_90911_(String text) {}
}
