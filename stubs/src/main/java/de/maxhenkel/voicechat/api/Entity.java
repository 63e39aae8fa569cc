// Stand-in for Simple Voice Chat's Entity (not the real API): a game entity wrapped.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Entity {
  UUID getUuid();

  /** The game entity. */
  Object getEntity();
}
