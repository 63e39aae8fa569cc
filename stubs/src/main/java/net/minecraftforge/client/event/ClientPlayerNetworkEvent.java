// Stand-in for Forge's ClientPlayerNetworkEvent (not the real class): the client joins or leaves.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
  public ClientPlayerNetworkEvent() {}

  /** The client leaves the world. */
  public static class LoggingOut extends ClientPlayerNetworkEvent {
    public LoggingOut() {}
  }
}
