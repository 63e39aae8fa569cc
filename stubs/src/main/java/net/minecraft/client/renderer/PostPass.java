// Stand-in for Minecraft's PostPass (not the real class): one dummy effect.
package net.minecraft.client.renderer;

public class PostPass {
  private final EffectInstance effect = new EffectInstance();

  /** Stand-in ctor. */
  public PostPass() {}

  /** getEffect */
  public EffectInstance m_110074_() {
    return effect;
  }
}
