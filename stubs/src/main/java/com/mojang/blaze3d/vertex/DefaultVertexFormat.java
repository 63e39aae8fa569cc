// Stand-in for Minecraft's DefaultVertexFormat (not the real class).
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
  public static VertexFormat f_85817_ = new VertexFormat(); // POSITION_TEX
}
