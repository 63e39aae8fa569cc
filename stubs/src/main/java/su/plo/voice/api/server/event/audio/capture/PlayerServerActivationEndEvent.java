// Stand-in for Plasmo Voice's PlayerServerActivationEndEvent (not the real API): a player stopped speaking.
package su.plo.voice.api.server.event.audio.capture;

import su.plo.voice.api.server.audio.capture.ServerActivation;
import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket;

public class PlayerServerActivationEndEvent {
  private final VoicePlayer player;
  private final ServerActivation activation;
  private final PlayerAudioEndPacket packet;

  public PlayerServerActivationEndEvent(VoicePlayer player, ServerActivation activation, PlayerAudioEndPacket packet) {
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

  public PlayerAudioEndPacket getPacket() {
    return packet;
  }
}
