// Stand-in for Plasmo Voice's MinecraftGameProfile (not the real API): a player's id and name.
package su.plo.voice.proto.data.player;

import java.util.UUID;

public class MinecraftGameProfile {
  private final UUID id;
  private final String name;

  public MinecraftGameProfile(UUID id, String name) {
    this.id = id;
    this.name = name;
  }

  public UUID getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
