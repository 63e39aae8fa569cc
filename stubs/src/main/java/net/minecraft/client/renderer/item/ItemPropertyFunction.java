// Stand-in for Minecraft's ItemPropertyFunction (not the real interface): no members needed.
package net.minecraft.client.renderer.item;

public interface ItemPropertyFunction {
}
