// Stand-in for Minecraft's DefaultPlayerSkin (not the real class): one of the two classic skins,
// picked by the UUID's hash.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
  private static final ResourceLocation WIDE = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
  private static final ResourceLocation SLIM = new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png");

  /** getDefaultSkin */
  public static ResourceLocation m_118627_(UUID id) {
    return (id.hashCode() & 1) == 1 ? SLIM : WIDE;
  }
}
