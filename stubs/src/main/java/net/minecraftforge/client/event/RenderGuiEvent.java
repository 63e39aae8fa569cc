// Stand-in for Forge's RenderGuiEvent (not the real class): the HUD is drawn.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderGuiEvent extends Event {
  public RenderGuiEvent() {}

  /** Before the HUD; cancelable. */
  public static class Pre extends RenderGuiEvent {
    public Pre() {}
  }
}
