// Stand-in for Minecraft's SavedData (not the real class): data saved with the world when dirty.
// Extras: isDirty(), setDirty(boolean).
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
  private boolean dirty;

  public SavedData() {}

  /** save: writes the data into the tag and returns it. */
  public abstract CompoundTag m_7176_(CompoundTag tag);

  /** setDirty */
  public void m_77762_() {
    dirty = true;
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  public boolean isDirty() {
    return dirty;
  }
}
