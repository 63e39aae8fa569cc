// Stand-in for Forge's RenderGuiOverlayEvent (not the real class): one HUD overlay is drawn.
package net.minecraftforge.client.event;

import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RenderGuiOverlayEvent extends Event {
  private final NamedGuiOverlay overlay;

  public RenderGuiOverlayEvent(NamedGuiOverlay overlay) {
    this.overlay = overlay;
  }

  public NamedGuiOverlay getOverlay() {
    return overlay;
  }

  /** Before the overlay; cancelable. */
  public static class Pre extends RenderGuiOverlayEvent {
    public Pre(NamedGuiOverlay overlay) {
      super(overlay);
    }
  }
}
