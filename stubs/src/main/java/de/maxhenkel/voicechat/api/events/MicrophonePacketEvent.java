// Stand-in for Simple Voice Chat's MicrophonePacketEvent (not the real API): a player's microphone frame reached the server.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import org.jetbrains.annotations.Nullable;

public interface MicrophonePacketEvent extends ServerEvent {
  @Nullable
  VoicechatConnection getSenderConnection();

  MicrophonePacket getPacket();
}
