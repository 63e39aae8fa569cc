// Stand-in for Minecraft's ItemStack (not the real class): an item, a count and an optional tag.
// Extras: EMPTY, ItemStack(ItemLike, int), isEmpty.
package net.minecraft.world.item;

import org.jetbrains.annotations.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.TagKey;

import standin.Tags;

public final class ItemStack {
  /** The item of the empty stack (registered nowhere). */
  private static final Item AIR = new Item(new Item.Properties());
  public static final ItemStack EMPTY = new ItemStack(AIR, 0);

  private final Item item;
  private int count;
  private @Nullable CompoundTag tag;

  public ItemStack(ItemLike item) {
    this(item, 1);
  }

  public ItemStack(ItemLike item, int count) {
    this.item = item == null ? AIR : item.m_5456_();
    this.count = count;
  }

  public boolean isEmpty() {
    return this == EMPTY || item == AIR || count <= 0;
  }

  /** is(tag): the item is listed in the item tag (data/<ns>/tags/items/<path>.json). */
  public boolean m_204117_(TagKey<Item> tag) {
    return !isEmpty() && Tags.has(tag.f_203868_(), item);
  }

  /** getItem */
  public Item m_41720_() {
    return item;
  }

  /** getTag */
  public @Nullable CompoundTag m_41783_() {
    return tag;
  }

  /** getOrCreateTag (the empty stack hands out a throwaway tag). */
  public CompoundTag m_41784_() {
    if (this == EMPTY) return new CompoundTag();
    if (tag == null) tag = new CompoundTag();
    return tag;
  }

  @Override
  public String toString() {
    return isEmpty() ? "empty" : count + " " + item;
  }
}
