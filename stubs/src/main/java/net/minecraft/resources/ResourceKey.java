// Stand-in for Minecraft's ResourceKey (not the real class): a (registry, id) key. Keys are interned, so
// equal keys are the same object and may be compared with ==.
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;

public class ResourceKey<T> {
  private static final ConcurrentHashMap<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();
  /** The registry name registry keys themselves live in. */
  private static final ResourceLocation ROOT = new ResourceLocation("minecraft", "root");

  private final ResourceLocation registry;
  private final ResourceLocation location;

  private ResourceKey(ResourceLocation registry, ResourceLocation location) {
    this.registry = registry;
    this.location = location;
  }

  /** Stand-in extra: the key of id in the registry named registryName (e.g. minecraft:dimension). */
  @SuppressWarnings("unchecked")
  public static <T> ResourceKey<T> create(ResourceLocation registryName, ResourceLocation id) {
    return (ResourceKey<T>) KEYS.computeIfAbsent(registryName + " / " + id, k -> new ResourceKey<>(registryName, id));
  }

  /** Stand-in extra: the key naming a registry (e.g. minecraft:item), in the root registry. */
  public static <T> ResourceKey<T> createRegistryKey(ResourceLocation registryName) {
    return create(ROOT, registryName);
  }

  /** location */
  public ResourceLocation m_135782_() {
    return location;
  }

  @Override
  public String toString() {
    return "ResourceKey[" + registry + " / " + location + "]";
  }
}
