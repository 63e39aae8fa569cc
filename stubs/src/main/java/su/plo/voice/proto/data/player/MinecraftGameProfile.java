// Stand-in for Plasmo Voice's MinecraftGameProfile (not the real API): a player's id.
package su.plo.voice.proto.data.player;

import java.util.UUID;

public class MinecraftGameProfile {
  private final UUID id;

  public MinecraftGameProfile(UUID id) {
    this.id = id;
  }

  public UUID getId() {
    return id;
  }
}
