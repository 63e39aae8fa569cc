// Stand-in for Forge's RegisterGuiOverlaysEvent (not the real class): collects HUD overlays; the
// ones registered above all draw last, in registration order.
package net.minecraftforge.client.event;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;

public class RegisterGuiOverlaysEvent extends Event {
  private final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();
  private final Map<String, ResourceLocation> ids = new HashMap<>();

  public RegisterGuiOverlaysEvent() {}

  public void registerAboveAll(String id, IGuiOverlay overlay) {
    overlays.put(id, overlay);
    // As Forge does, the id is namespaced by the mod that registers it.
    ids.put(id, new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id));
  }

  /** Stand-in extra: the full id of an overlay registered under that path (e.g. isaacphone:camera). */
  public ResourceLocation id(String path) {
    return ids.get(path);
  }

  /** Stand-in extra: the overlays by id (the mod's id path, e.g. "camera"), in drawing order. */
  public Map<String, IGuiOverlay> overlays() {
    return overlays;
  }
}
