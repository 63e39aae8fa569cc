// Stand-in for Forge's ForgeRegistries (not the real class): the item registry is standin.Host.ITEMS.
package net.minecraftforge.registries;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import standin.Host;

public class ForgeRegistries {
  public static final IForgeRegistry<Item> ITEMS = new MapRegistry<>("item", Host.ITEMS);

  /** A registry backed by a map; an id may be registered once. */
  private record MapRegistry<V>(String kind, Map<ResourceLocation, V> map) implements IForgeRegistry<V> {
    @Override
    public void register(ResourceLocation key, V value) {
      V old = map.get(key);
      if (old != null && old != value) throw new IllegalStateException("Duplicate " + kind + " id " + key);
      map.put(key, value);
    }
  }
}
