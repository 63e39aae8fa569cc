// Stand-in for Simple Voice Chat's OpenALSoundEvent (not the real API): an OpenAL source about to play (never fired by the stand-in: it has no AL sources).
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;

import org.jetbrains.annotations.Nullable;

public interface OpenALSoundEvent extends Event {
  /** Null for a relative (static) sound. */
  @Nullable
  Position getPosition();

  @Nullable
  UUID getChannelId();

  int getSource();
}
