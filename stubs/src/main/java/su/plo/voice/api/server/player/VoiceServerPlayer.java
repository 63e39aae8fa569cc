// Stand-in for Plasmo Voice's VoiceServerPlayer (not the real API): a voice player on the server.
package su.plo.voice.api.server.player;

public interface VoiceServerPlayer extends VoicePlayer {
  @Override
  McServerPlayer getInstance();
}
