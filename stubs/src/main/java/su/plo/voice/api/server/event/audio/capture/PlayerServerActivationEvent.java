// Stand-in for Plasmo Voice's PlayerServerActivationEvent (not the real API): one audio frame a player spoke.
package su.plo.voice.api.server.event.audio.capture;

import su.plo.voice.api.server.audio.capture.ServerActivation;
import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

public class PlayerServerActivationEvent {
  private final VoicePlayer player;
  private final ServerActivation activation;
  private final PlayerAudioPacket packet;

  public PlayerServerActivationEvent(VoicePlayer player, ServerActivation activation, PlayerAudioPacket packet) {
    this.player = player;
    this.activation = activation;
    this.packet = packet;
  }

  public VoicePlayer getPlayer() {
    return player;
  }

  public ServerActivation getActivation() {
    return activation;
  }

  public PlayerAudioPacket getPacket() {
    return packet;
  }
}
