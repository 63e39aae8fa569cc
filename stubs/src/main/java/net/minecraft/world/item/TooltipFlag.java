// Stand-in for Minecraft's TooltipFlag (not the real class).
package net.minecraft.world.item;

public interface TooltipFlag {
}
