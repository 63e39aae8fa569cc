// Stand-in for Forge's NetworkEvent (not the real class): only its Context is used.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

public class NetworkEvent extends Event {
  /** What a packet handler learns about the packet: who sent it (server side). */
  public static class Context {
    private final @Nullable ServerPlayer sender;

    /** Extra: a context for a packet sent by {@code sender} (null on a client). */
    public Context(@Nullable ServerPlayer sender) {
      this.sender = sender;
    }

    /** The sending player on the server side, null on the client. */
    public @Nullable ServerPlayer getSender() {
      return sender;
    }
  }
}
