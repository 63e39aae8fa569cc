// Stand-in for Plasmo Voice's SourceInfo (not the real API): what the client knows of a source.
package su.plo.voice.proto.data.audio.source;

import java.util.UUID;

public abstract class SourceInfo {
  private final UUID id;
  private final UUID lineId;

  protected SourceInfo(UUID id, UUID lineId) {
    this.id = id;
    this.lineId = lineId;
  }

  public UUID getId() {
    return id;
  }

  public UUID getLineId() {
    return lineId;
  }
}
