// Stand-in for Forge's RenderNameTagEvent (not the real class): an entity's name tag may be drawn
// (result DENY hides it).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderNameTagEvent extends Event {
  public RenderNameTagEvent() {}
}
