// Stand-in for Forge's IForgeRegistry (not the real interface): a registry of one kind of object.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
  /** Extra (used by DeferredRegister): adds an object under its id. */
  void register(ResourceLocation key, V value);
}
