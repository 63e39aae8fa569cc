// Stand-in for Minecraft's ParticleOptions (not the real class): a particle to spawn (visual only).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
