// Stand-in for Minecraft's Axis (not the real interface): rotations about a fixed axis as JOML
// quaternions.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
  Axis f_252403_ = degrees -> new Quaternionf().rotationZ(degrees * ((float) Math.PI / 180F)); // ZP

  /** rotationDegrees */
  Quaternionf m_252977_(float degrees);
}
