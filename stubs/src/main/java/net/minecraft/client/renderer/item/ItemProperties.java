// Stand-in for Minecraft's ItemProperties (not the real class): item models are not rendered, so
// registering a predicate only hands it back.
package net.minecraft.client.renderer.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
  /** register */
  public static ItemPropertyFunction register(Item item, ResourceLocation id, ClampedItemPropertyFunction fn) {
    return fn;
  }
}
