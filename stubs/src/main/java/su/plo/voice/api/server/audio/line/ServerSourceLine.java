// Stand-in for Plasmo Voice's ServerSourceLine (not the real API): a line that makes audio sources.
package su.plo.voice.api.server.audio.line;

import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerEntitySource;
import su.plo.voice.api.server.player.McServerEntity;
import su.plo.voice.api.server.player.VoiceServerPlayer;

public interface ServerSourceLine extends BaseServerSourceLine {
  ServerDirectSource createDirectSource(VoiceServerPlayer to, boolean stereo);

  ServerEntitySource createEntitySource(McServerEntity entity, boolean stereo);
}
