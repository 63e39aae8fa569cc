// Stand-in for Plasmo Voice's AudioSourceInitializedEvent (not the real API): a client source got its first frame.
package su.plo.voice.api.client.event.audio.source;

import su.plo.voice.api.client.audio.source.ClientAudioSource;

public class AudioSourceInitializedEvent {
  private final ClientAudioSource<?> source;

  public AudioSourceInitializedEvent(ClientAudioSource<?> source) {
    this.source = source;
  }

  public ClientAudioSource<?> getSource() {
    return source;
  }
}
