// Stand-in for Minecraft's PlayerInfo (not the real class): a tab-list entry.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
  private final GameProfile profile;

  /** Stand-in ctor. */
  public PlayerInfo(GameProfile profile) {
    this.profile = profile;
  }

  /** getSkinLocation: the default skin for the player's UUID. */
  public ResourceLocation m_105337_() {
    return DefaultPlayerSkin.m_118627_(profile.getId());
  }
}
