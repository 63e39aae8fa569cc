// Stand-in for Simple Voice Chat's PlayerDisconnectedEvent (not the real API): a player left the voice server.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface PlayerDisconnectedEvent extends ServerEvent {
  UUID getPlayerUuid();
}
