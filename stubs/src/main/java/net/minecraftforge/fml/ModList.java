// Stand-in for Forge's ModList (not the real class): the loaded mods are this mod plus the ids in the
// system property standin.mods (comma list, e.g. plasmovoice). Containers are those of the mods
// standin.Loader loaded, with the version from their mods.toml.
package net.minecraftforge.fml;

import java.util.Optional;

import net.minecraftforge.forgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;

import standin.Loader;

public final class ModList {
  private static final ModList INSTANCE = new ModList();

  private ModList() {}

  public static ModList get() {
    return INSTANCE;
  }

  public boolean isLoaded(String modId) {
    if ("isaacphone".equals(modId)) return true;
    String mods = System.getProperty("standin.mods", "");
    for (String id : mods.split(",")) {
      if (id.trim().equals(modId)) return true;
    }
    return false;
  }

  public Optional<? extends ModContainer> getModContainerById(String modId) {
    String version = Loader.mods().get(modId);
    if (version == null) return Optional.empty();
    ArtifactVersion v = new ArtifactVersion() {
      @Override
      public String toString() {
        return version;
      }
    };
    IModInfo info = () -> v;
    return Optional.of(new ModContainer() {
      @Override
      public IModInfo getModInfo() {
        return info;
      }
    });
  }
}
