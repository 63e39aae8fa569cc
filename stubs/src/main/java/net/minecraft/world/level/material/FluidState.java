// Stand-in for Minecraft's FluidState (not the real class): always empty here.
package net.minecraft.world.level.material;

public class FluidState {
  /** isEmpty */
  public boolean m_76178_() {
    return true;
  }
}
