// Stand-in for Plasmo Voice's SourceLine (not the real API): a named line sources play on.
package su.plo.voice.proto.data.audio.line;

import java.util.UUID;

public interface SourceLine {
  UUID getId();
}
