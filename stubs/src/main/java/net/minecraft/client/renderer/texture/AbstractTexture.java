// Stand-in for Minecraft's AbstractTexture (not the real class): no GL texture, just a made-up id.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
  private static int nextId = 1;
  private int id = -1;

  /** Releases nothing (there is no GL texture). */
  @Override
  public void close() {}

  /** getId: a made-up texture name, stable for this texture. */
  public int m_117963_() {
    if (id == -1) id = nextId++;
    return id;
  }
}
