// Stand-in for Forge's InputEvent (not the real class): mouse and key input in the game.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
  public InputEvent() {}

  /** Attack, use or pick-block pressed in the world; cancelable. */
  public static class InteractionKeyMappingTriggered extends InputEvent {
    public InteractionKeyMappingTriggered() {}

    public void setSwingHand(boolean swing) {}
  }

  /** The wheel turned with no screen open; cancelable. */
  public static class MouseScrollingEvent extends InputEvent {
    private final double delta;

    public MouseScrollingEvent(double delta) {
      this.delta = delta;
    }

    public double getScrollDelta() {
      return delta;
    }
  }
}
