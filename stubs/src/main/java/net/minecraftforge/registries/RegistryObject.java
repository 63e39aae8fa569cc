// Stand-in for Forge's RegistryObject (not the real class): resolves once its DeferredRegister has
// registered its entries.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
  private final ResourceLocation id;
  private T value;

  RegistryObject(ResourceLocation id) {
    this.id = id;
  }

  public T get() {
    if (value == null) throw new NullPointerException("Registry Object not present: " + id);
    return value;
  }

  /** Extra: the registry id. */
  public ResourceLocation getId() {
    return id;
  }

  void bind(T value) {
    this.value = value;
  }
}
