// Stand-in for Minecraft's KeyboardHandler (not the real class): no system clipboard headless, so
// the copied text is kept in memory.
package net.minecraft.client;

public class KeyboardHandler {
  /** Stand-in ctor for the stand-in Minecraft. */
  public KeyboardHandler() {}

  /** Extra for the stand-in game: the text last copied, or "" before any copy. */
  public String clipboard = "";

  /** setClipboard: kept in {@link #clipboard}. */
  public void m_90911_(String text) {
    clipboard = text;
  }
}
