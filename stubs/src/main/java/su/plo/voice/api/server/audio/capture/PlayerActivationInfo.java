// Stand-in for Plasmo Voice's PlayerActivationInfo (not the real API): who spoke and the packet that carried it.
package su.plo.voice.api.server.audio.capture;

import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

public class PlayerActivationInfo {
  private final VoicePlayer player;
  private final PlayerAudioPacket packet;

  public PlayerActivationInfo(VoicePlayer player, PlayerAudioPacket packet) {
    this.player = player;
    this.packet = packet;
  }
}
