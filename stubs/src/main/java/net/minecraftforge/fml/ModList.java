// Stand-in for Forge's ModList (not the real class): the loaded mods are this mod plus the ids in the
// system property standin.mods (comma list, e.g. plasmovoice).
package net.minecraftforge.fml;

import java.util.Optional;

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

  /** No containers in the stand-in. */
  public Optional<? extends ModContainer> getModContainerById(String modId) {
    return Optional.empty();
  }
}
