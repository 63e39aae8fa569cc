// Stand-in for Minecraft's ItemProperties (not the real class): item models are not rendered, but
// registered predicates are kept by item and id, as the model code reads them (getProperty).
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
  private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

  /** register */
  public static ItemPropertyFunction register(Item item, ResourceLocation id, ClampedItemPropertyFunction fn) {
    PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(id, fn);
    return fn;
  }

  /** getProperty: the predicate registered for the item under the id, or null. */
  public static @Nullable ItemPropertyFunction m_117829_(Item item, ResourceLocation id) {
    return PROPERTIES.getOrDefault(item, Map.of()).get(id);
  }
}
