// Stand-in for Plasmo Voice's VoicePlayer (not the real API): a player and whether its client runs voice chat.
package su.plo.voice.api.server.player;

public interface VoicePlayer {
  McPlayer getInstance();

  boolean hasVoiceChat();
}
