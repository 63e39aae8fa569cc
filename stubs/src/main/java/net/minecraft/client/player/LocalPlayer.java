// Stand-in for Minecraft's LocalPlayer (not the real class): the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
  /** Stand-in ctor. */
  public LocalPlayer(ClientLevel level, GameProfile profile) {
    super(level, profile);
  }
}
