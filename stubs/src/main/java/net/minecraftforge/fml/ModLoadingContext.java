// Stand-in for Forge's ModLoadingContext (not the real class): registered configs go to
// standin.Loader.configs().
package net.minecraftforge.fml;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

import standin.Loader;

public class ModLoadingContext {
  private static final ModLoadingContext INSTANCE = new ModLoadingContext();
  private String modId = "minecraft";

  public static ModLoadingContext get() {
    return INSTANCE;
  }

  /** Extra for standin.Loader: the mod being loaded. */
  public void setActive(String modId) {
    this.modId = modId;
  }

  /** Extra: the id of the mod being loaded. */
  public String getActiveNamespace() {
    return modId;
  }

  public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
    Loader.configs().add(new ModConfig(type, spec, modId));
  }
}
