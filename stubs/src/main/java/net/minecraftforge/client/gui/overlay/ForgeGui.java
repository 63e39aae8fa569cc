// Stand-in for Forge's ForgeGui (not the real class): the HUD overlays draw through; empty.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
  /** Stand-in ctor. */
  public ForgeGui() {}
}
