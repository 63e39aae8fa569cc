// Stand-in for Forge's RenderHandEvent (not the real class): the first-person hand is drawn; cancelable.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderHandEvent extends Event {
  public RenderHandEvent() {}
}
