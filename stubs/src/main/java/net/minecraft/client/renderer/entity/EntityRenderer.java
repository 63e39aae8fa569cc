// Stand-in for Minecraft's EntityRenderer (not the real class): only the texture lookup.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
  protected EntityRenderer() {}

  /** getTextureLocation */
  public abstract ResourceLocation m_5478_(T e);
}
