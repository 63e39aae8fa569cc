// Stand-in for Forge's ModConfig (not the real class): a registered config spec of a mod.
package net.minecraftforge.fml.config;

import java.util.Locale;

public class ModConfig {
  private final Type type;
  private final IConfigSpec<?> spec;
  private final String modId;

  public ModConfig(Type type, IConfigSpec<?> spec, String modId) {
    this.type = type;
    this.spec = spec;
    this.modId = modId;
  }

  public IConfigSpec<?> getSpec() {
    return spec;
  }

  /** Extra for the stand-in game. */
  public Type getType() {
    return type;
  }

  /** Extra for the stand-in game. */
  public String getModId() {
    return modId;
  }

  /** The file's name, as Forge names it: isaacphone-server.toml. */
  public String getFileName() {
    return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
  }

  public enum Type {
    CLIENT,
    SERVER
  }
}
