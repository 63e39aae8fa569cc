// Stand-in for Plasmo Voice's ServerDirectSource (not the real API): audio sent straight to one player.
package su.plo.voice.api.server.audio.source;

import su.plo.voice.api.server.audio.capture.PlayerActivationInfo;
import su.plo.voice.api.server.player.VoicePlayer;

public interface ServerDirectSource {
  void setSender(VoicePlayer sender);

  void setStereo(boolean stereo);

  boolean sendAudioFrame(byte[] frame, long seq);

  boolean sendAudioFrame(byte[] frame, long seq, PlayerActivationInfo info);

  boolean sendAudioEnd(long seq);

  void remove();
}
