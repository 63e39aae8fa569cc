// Stand-in for Minecraft's ItemFrame (not the real class; extends Entity directly): shows a stack.
// Extra: ItemFrame(Level, ItemStack) ctor.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
  private ItemStack item;

  public ItemFrame(Level level, ItemStack item) {
    super(level);
    this.item = item == null ? ItemStack.EMPTY : item;
  }

  /** getItem: the framed stack. */
  public ItemStack m_31822_() {
    return item;
  }
}
