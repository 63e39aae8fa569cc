// Stand-in for Forge's RegisterGuiOverlaysEvent (not the real class): collects HUD overlays; the
// ones registered above all draw last, in registration order.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
  private final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();

  public RegisterGuiOverlaysEvent() {}

  public void registerAboveAll(String id, IGuiOverlay overlay) {
    overlays.put(id, overlay);
  }

  /** Stand-in extra: the overlays by id (the mod's id path, e.g. "camera"), in drawing order. */
  public Map<String, IGuiOverlay> overlays() {
    return overlays;
  }
}
