// Stand-in for Minecraft's ItemTags (not the real class): item tag keys. Membership is decided by
// standin.Tags from the tag JSON on the classpath.
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
  private static final ResourceKey<?> ITEM_REGISTRY =
      ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "item"));

  private ItemTags() {
  }

  /** create: the key of an item tag. */
  public static TagKey<Item> create(ResourceLocation id) {
    return new TagKey<>(ITEM_REGISTRY, id);
  }
}
