// Stand-in for Plasmo Voice's EntitySourceInfo (not the real API): a source placed on an entity; the stand-in's sources that follow a player are of this kind.
package su.plo.voice.proto.data.audio.source;

import java.util.UUID;

public class EntitySourceInfo extends SourceInfo {
  public EntitySourceInfo(UUID id, UUID lineId) {
    super(id, lineId);
  }
}
