// Stand-in for Plasmo Voice's ClientSourceLineManager (not the real API): the lines the server registered, by name.
package su.plo.voice.api.client.audio.line;

import java.util.Optional;

public interface ClientSourceLineManager {
  Optional<ClientSourceLine> getLineByName(String name);
}
