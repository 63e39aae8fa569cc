// Stand-in for Simple Voice Chat's ClientReceiveSoundEvent (not the real API): decoded audio the client received on a channel; listeners may replace it.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface ClientReceiveSoundEvent extends Event {
  /** The channel id. */
  UUID getId();

  @Nullable
  short[] getRawAudio();

  void setRawAudio(short[] audio);
}
