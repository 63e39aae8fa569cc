// Stand-in for Plasmo Voice's DirectSourceInfo (not the real API): a direct source, maybe with its sender.
package su.plo.voice.proto.data.audio.source;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import su.plo.voice.proto.data.player.MinecraftGameProfile;

public class DirectSourceInfo extends SourceInfo {
  private final @Nullable MinecraftGameProfile sender;

  public DirectSourceInfo(UUID id, UUID lineId, @Nullable MinecraftGameProfile sender) {
    super(id, lineId);
    this.sender = sender;
  }

  public @Nullable MinecraftGameProfile getSender() {
    return sender;
  }
}
