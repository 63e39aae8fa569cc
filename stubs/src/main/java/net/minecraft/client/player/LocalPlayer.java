// Stand-in for Minecraft's LocalPlayer (not the real class): the client's own player. Extras: the
// action-bar message it was last shown (actionBar, actionBarAt), which the stand-in game draws.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.Util;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

import standin.Host;

public class LocalPlayer extends AbstractClientPlayer {
  /** Stand-in extra: the last action-bar message (the game's HUD draws it for 3 s) and when it came. */
  public Component actionBar;
  public long actionBarAt;

  /** Stand-in ctor. */
  public LocalPlayer(ClientLevel level, GameProfile profile) {
    super(level, profile);
  }

  /** displayClientMessage: the action bar, else the chat. */
  @Override
  public void m_5661_(Component msg, boolean onActionBar) {
    if (onActionBar) {
      actionBar = msg;
      actionBarAt = Util.m_137550_();
    } else if (Host.localPlayer != null) {
      Host.message(Host.localPlayer, msg);
    }
  }
}
