// Stand-in for Minecraft's ShaderInstance (not the real class): no GL program behind it.
package net.minecraft.client.renderer;

public class ShaderInstance {
  /** Stand-in ctor. */
  public ShaderInstance() {}
}
