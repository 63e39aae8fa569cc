// Stand-in for Minecraft's Mth (not the real class): the few math helpers the mod uses.
package net.minecraft.util;

public class Mth {
  /** clamp (float) */
  public static float m_14036_(float v, float min, float max) {
    return v < min ? min : Math.min(v, max);
  }

  /** clamp (int) */
  public static int m_14045_(int v, int min, int max) {
    return v < min ? min : Math.min(v, max);
  }

  /** floor */
  public static int m_14107_(double v) {
    return (int) Math.floor(v);
  }

  /** wrapDegrees: into [-180, 180). */
  public static float m_14177_(float deg) {
    float d = deg % 360f;
    if (d >= 180f) d -= 360f;
    if (d < -180f) d += 360f;
    return d;
  }

  /** lerp: a + t * (b - a) */
  public static double m_14139_(double t, double a, double b) {
    return a + t * (b - a);
  }
}
