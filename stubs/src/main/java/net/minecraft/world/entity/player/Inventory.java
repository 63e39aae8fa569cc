// Stand-in for Minecraft's Inventory (not the real class): 41 slots, 0-35 main (0-8 the hotbar),
// 36-39 armour, 40 the off hand. Extras: Inventory(Player), selected, setItem, OFFHAND_SLOT.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
  public static final int SIZE = 41;
  public static final int OFFHAND_SLOT = 40;

  public final Player player;
  /** The selected hotbar slot (0-8). */
  public int selected;
  private final ItemStack[] items = new ItemStack[SIZE];

  public Inventory(Player player) {
    this.player = player;
    Arrays.fill(items, ItemStack.EMPTY);
  }

  public int m_6643_() {
    return SIZE;
  }

  public ItemStack m_8020_(int slot) {
    return slot >= 0 && slot < SIZE ? items[slot] : ItemStack.EMPTY;
  }

  public void setItem(int slot, ItemStack stack) {
    items[slot] = stack == null ? ItemStack.EMPTY : stack;
  }

  /** contains(tag): any slot holds an item in the tag. */
  public boolean m_204075_(TagKey<Item> tag) {
    for (ItemStack s : items) if (!s.isEmpty() && s.m_204117_(tag)) return true;
    return false;
  }
}
