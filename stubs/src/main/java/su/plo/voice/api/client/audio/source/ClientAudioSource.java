// Stand-in for Plasmo Voice's ClientAudioSource (not the real API): one incoming audio stream on the client.
package su.plo.voice.api.client.audio.source;

import su.plo.voice.api.client.audio.device.source.AlSource;
import su.plo.voice.proto.data.audio.source.SourceInfo;

public interface ClientAudioSource<S extends SourceInfo> {
  S getSourceInfo();

  AlSource getSource();
}
