// Stand-in for Plasmo Voice's McPlayer (not the real API): a game player as the voice mod sees it.
package su.plo.voice.api.server.player;

import java.util.UUID;

public interface McPlayer {
  UUID getUuid();
}
