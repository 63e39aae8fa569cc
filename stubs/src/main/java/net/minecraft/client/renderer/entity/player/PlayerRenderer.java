// Stand-in for Minecraft's PlayerRenderer (not the real class): a model to pose and the default
// skin of the player's UUID (the stand-in downloads no skins).
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends EntityRenderer<AbstractClientPlayer> {
  private final PlayerModel<AbstractClientPlayer> model = new PlayerModel<>();

  /** Stand-in ctor. */
  public PlayerRenderer() {}

  /** getModel */
  public PlayerModel<AbstractClientPlayer> m_7200_() {
    return model;
  }

  @Override
  public ResourceLocation m_5478_(AbstractClientPlayer p) {
    return DefaultPlayerSkin.m_118627_(p.m_20148_());
  }
}
