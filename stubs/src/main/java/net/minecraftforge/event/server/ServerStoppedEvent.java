// Stand-in for Forge's ServerStoppedEvent (not the real class).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
  public ServerStoppedEvent(MinecraftServer server) {
    super(server);
  }
}
