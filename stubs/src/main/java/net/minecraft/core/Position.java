// Stand-in for Minecraft's Position (not the real class): a point in the world (Vec3 is one).
package net.minecraft.core;

public interface Position {
}
