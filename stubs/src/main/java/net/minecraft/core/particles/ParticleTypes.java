// Stand-in for Minecraft's ParticleTypes (not the real class): distinct dummy particle constants.
package net.minecraft.core.particles;

/**
 * Each constant is an unregistered dummy whose toString gives its field name.
 */
public class ParticleTypes {
  public static final SimpleParticleType f_123744_ = new SimpleParticleType("f_123744_");
  public static final SimpleParticleType f_123747_ = new SimpleParticleType("f_123747_");
  public static final SimpleParticleType f_123748_ = new SimpleParticleType("f_123748_");
  public static final SimpleParticleType f_123750_ = new SimpleParticleType("f_123750_");
  public static final SimpleParticleType f_123758_ = new SimpleParticleType("f_123758_");
  public static final SimpleParticleType f_123810_ = new SimpleParticleType("f_123810_");
  public static final SimpleParticleType f_123815_ = new SimpleParticleType("f_123815_");
}
