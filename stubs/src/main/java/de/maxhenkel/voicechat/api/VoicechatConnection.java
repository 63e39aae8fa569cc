// Stand-in for Simple Voice Chat's VoicechatConnection (not the real API): a player's voice connection.
package de.maxhenkel.voicechat.api;

import org.jetbrains.annotations.Nullable;

public interface VoicechatConnection {
  ServerPlayer getPlayer();

  @Nullable
  Group getGroup();

  boolean isConnected();

  boolean isDisabled();
}
