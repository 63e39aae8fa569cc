// Stand-in for Minecraft's VertexFormat (not the real class): a name-only token.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
  /** Stand-in ctor. */
  public VertexFormat() {}

  public enum Mode {
    QUADS
  }
}
