// Stand-in for Minecraft's EntityRenderDispatcher (not the real class): hands out dummy renderers
// (a PlayerRenderer for client players) that only answer the skin texture.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
  private final PlayerRenderer player = new PlayerRenderer();
  private final EntityRenderer<Entity> other = new EntityRenderer<>() {
    @Override
    public ResourceLocation m_5478_(Entity e) {
      return DefaultPlayerSkin.m_118627_(e.m_20148_());
    }
  };

  /** Stand-in ctor for the stand-in Minecraft. */
  public EntityRenderDispatcher() {}

  /** getRenderer */
  @SuppressWarnings("unchecked")
  public <T extends Entity> EntityRenderer<? super T> m_114382_(T e) {
    if (e instanceof AbstractClientPlayer) return (EntityRenderer<? super T>) (EntityRenderer<?>) player;
    return other;
  }
}
