// Stand-in for Minecraft's BufferUploader (not the real class): draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
  /** drawWithShader */
  public static void m_231202_(BufferBuilder.RenderedBuffer buf) {}
}
