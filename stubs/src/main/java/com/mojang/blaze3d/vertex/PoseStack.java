// Stand-in for Minecraft's PoseStack (not the real class): a real stack of JOML matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
  private final Deque<PoseStack.Pose> poses = new ArrayDeque<>();

  /** Stand-in ctor: one identity pose. */
  public PoseStack() {
    poses.addLast(new Pose(new Matrix4f()));
  }

  /** pushPose: a copy of the current pose goes on top. */
  public void m_85836_() {
    poses.addLast(new Pose(new Matrix4f(poses.getLast().pose)));
  }

  /** popPose: popping the base pose is an unbalanced pop and throws. */
  public void m_85849_() {
    if (poses.size() <= 1) throw new IllegalStateException("popPose without a matching pushPose");
    poses.removeLast();
  }

  /** translate */
  public void m_252880_(float x, float y, float z) {
    poses.getLast().pose.translate(x, y, z);
  }

  /** scale */
  public void m_85841_(float x, float y, float z) {
    poses.getLast().pose.scale(x, y, z);
  }

  /** mulPose */
  public void m_252781_(Quaternionf q) {
    poses.getLast().pose.rotate(q);
  }

  /** last */
  public PoseStack.Pose m_85850_() {
    return poses.getLast();
  }

  public static final class Pose {
    final Matrix4f pose;

    Pose(Matrix4f pose) {
      this.pose = pose;
    }

    /** pose matrix */
    public Matrix4f m_252922_() {
      return pose;
    }
  }
}
