// Stand-in for Forge's DeferredRegister (not the real class): entries are made and registered when a
// RegisterEvent is posted on the bus it was hooked to (standin.Loader does that).
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
  private final IForgeRegistry<T> registry;
  private final String modid;
  private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
  private boolean hooked;
  private boolean done;

  private DeferredRegister(IForgeRegistry<T> registry, String modid) {
    this.registry = registry;
    this.modid = modid;
  }

  public static <B> DeferredRegister<B> create(IForgeRegistry<B> reg, String modid) {
    return new DeferredRegister<>(reg, modid);
  }

  public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
    if (done) throw new IllegalStateException("Cannot register " + name + " after registration");
    RegistryObject<I> ro = new RegistryObject<>(new ResourceLocation(modid, name));
    // A repeated name is not rejected here, unlike Forge, which throws.
    entries.put(ro, sup);
    return ro;
  }

  public void register(IEventBus bus) {
    if (hooked) throw new IllegalStateException("DeferredRegister of " + modid + " hooked twice");
    hooked = true;
    bus.addListener(this::onRegister);
  }

  /**
   * Any RegisterEvent binds all entries here, unlike Forge, which binds them only on the event for
   * this register's registry.
   */
  private void onRegister(RegisterEvent event) {
    if (done) return;
    done = true;
    for (Map.Entry<RegistryObject<? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
      bind(e.getKey(), e.getValue());
    }
  }

  @SuppressWarnings("unchecked")
  private <I extends T> void bind(RegistryObject<I> ro, Supplier<? extends T> sup) {
    I value = (I) sup.get();
    registry.register(ro.getId(), value);
    ro.bind(value);
  }
}
