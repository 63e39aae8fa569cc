// Stand-in for Minecraft's RandomSource (not the real class): a random source backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
  /** create(): a randomly seeded source. */
  static RandomSource m_216327_() {
    return new JavaRandomSource(new Random());
  }

  /** Stand-in extra: a source with a fixed seed. */
  static RandomSource create(long seed) {
    return new JavaRandomSource(new Random(seed));
  }

  /** nextDouble in [0, 1) */
  double m_188500_();

  /** nextInt(bound) in [0, bound) */
  int m_188503_(int bound);

  /** nextLong */
  long m_188505_();
}

final class JavaRandomSource implements RandomSource {
  private final Random random;

  JavaRandomSource(Random random) {
    this.random = random;
  }

  @Override
  public double m_188500_() {
    return random.nextDouble();
  }

  @Override
  public int m_188503_(int bound) {
    return random.nextInt(bound);
  }

  @Override
  public long m_188505_() {
    return random.nextLong();
  }
}
