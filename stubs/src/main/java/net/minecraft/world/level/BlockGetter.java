// Stand-in for Minecraft's BlockGetter (not the real class).
package net.minecraft.world.level;

public interface BlockGetter {
}
