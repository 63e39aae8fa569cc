// Stand-in for Simple Voice Chat's AudioChannel (not the real API): a stream of audio.
package de.maxhenkel.voicechat.api.audiochannel;

import java.util.function.Predicate;

import de.maxhenkel.voicechat.api.ServerPlayer;

public interface AudioChannel {
  boolean isClosed();

  /** Ends the current stream: what was sent plays out, the next send starts afresh. */
  void flush();

  /** Only players passing the filter receive what is sent. */
  void setFilter(Predicate<ServerPlayer> filter);
}
