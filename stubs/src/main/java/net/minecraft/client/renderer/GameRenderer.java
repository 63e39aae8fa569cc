// Stand-in for Minecraft's GameRenderer (not the real class): nothing is rendered.
package net.minecraft.client.renderer;

public class GameRenderer {
  private static final ShaderInstance POSITION_TEX = new ShaderInstance();

  /** Stand-in ctor for the stand-in Minecraft. */
  public GameRenderer() {}

  /** getDepthFar: a far plane for a 12-chunk view. */
  public float m_172790_() {
    return 12 * 16 * 4F;
  }

  /** getPositionTexShader: a dummy shader. */
  public static ShaderInstance m_172817_() {
    return POSITION_TEX;
  }
}
