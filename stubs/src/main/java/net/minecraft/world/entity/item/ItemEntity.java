// Stand-in for Minecraft's ItemEntity (not the real class): a dropped stack.
// Extra: ItemEntity(Level, x, y, z, ItemStack) ctor.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
  private final ItemStack item;

  public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
    super(level);
    setPos(x, y, z);
    this.item = item == null ? ItemStack.EMPTY : item;
  }

  /** getItem: the dropped stack. */
  public ItemStack m_32055_() {
    return item;
  }
}
