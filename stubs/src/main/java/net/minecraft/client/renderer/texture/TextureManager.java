// Stand-in for Minecraft's TextureManager (not the real class): a map of ids to textures.
// Registering over an id closes the texture it replaces, releasing closes it; an unknown id that
// names a PNG in the resources is loaded into a GL texture, as the game loads a texture file (when
// the stand-in game has a GL context); any other unknown id gets an empty placeholder texture.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import standin.Native;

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

  /** getTexture: the registered one, else one loaded or a placeholder (registered under the id). */
  public AbstractTexture m_118506_(ResourceLocation id) {
    return textures.computeIfAbsent(id, TextureManager::load);
  }

  private static AbstractTexture load(ResourceLocation id) {
    if (Native.gl()) {
      try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(id)) {
        BufferedImage image = ImageIO.read(in);
        int w = image.getWidth(), h = image.getHeight();
        int name = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, name);
        // ARGB ints, as BGRA with the bytes in reverse: the same pixels as RGBA bytes.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL12.GL_BGRA,
            GL12.GL_UNSIGNED_INT_8_8_8_8_REV, image.getRGB(0, 0, w, h, null, 0, w));
        return new AbstractTexture() {
          @Override
          public int m_117963_() {
            return name;
          }

          @Override
          public void close() {
            GL11.glDeleteTextures(name);
          }
        };
      } catch (IOException e) {
        // No such PNG: the placeholder.
      }
    }
    return new AbstractTexture() {};
  }
}
