// Stand-in for Minecraft's Vec3 (not the real class): an immutable double vector.
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

public class Vec3 implements Position {
  /** x */
  public final double f_82479_;
  /** y */
  public final double f_82480_;
  /** z */
  public final double f_82481_;

  public Vec3(double x, double y, double z) {
    f_82479_ = x;
    f_82480_ = y;
    f_82481_ = z;
  }

  /** atCenterOf */
  public static Vec3 m_82512_(Vec3i pos) {
    return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
  }

  /** add */
  public Vec3 m_82549_(Vec3 o) {
    return new Vec3(f_82479_ + o.f_82479_, f_82480_ + o.f_82480_, f_82481_ + o.f_82481_);
  }

  /** scale */
  public Vec3 m_82490_(double k) {
    return new Vec3(f_82479_ * k, f_82480_ * k, f_82481_ * k);
  }

  /**
   * Compares with ==, so NaN never equals itself and 0.0 equals -0.0, whereas Minecraft's Vec3
   * compares with Double.compare.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof Vec3 v && v.f_82479_ == f_82479_ && v.f_82480_ == f_82480_ && v.f_82481_ == f_82481_;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(f_82479_) * 961 + Double.hashCode(f_82480_) * 31 + Double.hashCode(f_82481_);
  }

  @Override
  public String toString() {
    return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")";
  }
}
