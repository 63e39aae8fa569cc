// Stand-in for Minecraft's Vec3i (not the real class): integer coordinates, equal by value.
package net.minecraft.core;

/**
 * Integer coordinates, equal by value; setCoords lets MutableBlockPos change them, which also
 * changes hashCode while hashed.
 */
public class Vec3i {
  private int x;
  private int y;
  private int z;

  public Vec3i(int x, int y, int z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /** For MutableBlockPos. */
  protected void setCoords(int x, int y, int z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /** getX */
  public int m_123341_() {
    return x;
  }

  /** getY */
  public int m_123342_() {
    return y;
  }

  /** getZ */
  public int m_123343_() {
    return z;
  }

  /** distSqr */
  public double m_123331_(Vec3i other) {
    double dx = (double) x - other.x;
    double dy = (double) y - other.y;
    double dz = (double) z - other.z;
    return dx * dx + dy * dy + dz * dz;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
  }

  @Override
  public int hashCode() {
    return (y + z * 31) * 31 + x;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
  }
}
