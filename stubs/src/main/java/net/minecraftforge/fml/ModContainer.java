// Stand-in for Forge's ModContainer (not the real class). ModList hands one out for each loaded mod.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

public abstract class ModContainer {
  public IModInfo getModInfo() {
    return null;
  }
}
