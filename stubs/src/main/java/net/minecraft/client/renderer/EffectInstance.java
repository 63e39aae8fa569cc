// Stand-in for Minecraft's EffectInstance (not the real class): a post shader with no GL program;
// every uniform is a shared dummy.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;

public class EffectInstance {
  private static final AbstractUniform DUMMY = new AbstractUniform();

  /** Stand-in ctor. */
  public EffectInstance() {}

  /** safeGetUniform: never null, setting it does nothing. */
  public AbstractUniform m_108960_(String name) {
    return DUMMY;
  }
}
