// Stand-in for Plasmo Voice's ServerEntitySource (not the real API): audio heard around an entity.
package su.plo.voice.api.server.audio.source;

import java.util.function.Predicate;

import su.plo.voice.api.server.audio.capture.PlayerActivationInfo;
import su.plo.voice.api.server.player.VoicePlayer;

public interface ServerEntitySource {
  void addFilter(Predicate<VoicePlayer> filter);

  void setStereo(boolean stereo);

  boolean sendAudioFrame(byte[] frame, long seq, short distance, PlayerActivationInfo info);

  boolean sendAudioEnd(long seq, short distance);

  void remove();
}
