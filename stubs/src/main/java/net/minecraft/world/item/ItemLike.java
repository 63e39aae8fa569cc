// Stand-in for Minecraft's ItemLike (not the real class): something that stands for an item.
package net.minecraft.world.item;

public interface ItemLike {
  /** asItem */
  default Item m_5456_() {
    return (Item) this;
  }
}
