// Stand-in for Minecraft's SimpleParticleType (not the real class): a particle type without options.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
  private final String name;

  /** Stand-in extra ctor: name is only for printing. */
  public SimpleParticleType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
