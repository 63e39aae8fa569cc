// Stand-in for Plasmo Voice's ServerPlayerManager (not the real API): online players by id.
package su.plo.voice.api.server.player;

import java.util.Optional;
import java.util.UUID;

public interface ServerPlayerManager {
  Optional<VoiceServerPlayer> getPlayerById(UUID id);
}
