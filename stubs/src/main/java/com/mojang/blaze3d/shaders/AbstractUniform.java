// Stand-in for Minecraft's AbstractUniform (not the real class): setting it does nothing.
package com.mojang.blaze3d.shaders;

public class AbstractUniform {
  /** Stand-in ctor. */
  public AbstractUniform() {}

  /** set */
  public void m_5985_(float v) {}
}
