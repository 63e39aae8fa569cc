// Stand-in for Minecraft's TextureManager (not the real class): a map of ids to textures.
// Registering over an id closes the texture it replaces, releasing closes it; an unknown id gets
// an empty placeholder texture.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
  private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

  /** Stand-in ctor for the stand-in Minecraft. */
  public TextureManager() {}

  /** register */
  public void m_118495_(ResourceLocation id, AbstractTexture t) {
    AbstractTexture old = textures.put(id, t);
    if (old != null && old != t) old.close();
  }

  /** release */
  public void m_118513_(ResourceLocation id) {
    AbstractTexture old = textures.remove(id);
    if (old != null) old.close();
  }

  /** getTexture: the registered one, or an empty placeholder (registered under the id). */
  public AbstractTexture m_118506_(ResourceLocation id) {
    return textures.computeIfAbsent(id, k -> new AbstractTexture() {});
  }
}
