// Stand-in for Forge's ViewportEvent (not the real class): the camera is set up for a frame.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ViewportEvent extends Event {
  public ViewportEvent() {}

  /** The camera's angles; listeners may change them. */
  public static class ComputeCameraAngles extends ViewportEvent {
    private float yaw;
    private float pitch;

    public ComputeCameraAngles(float yaw, float pitch) {
      this.yaw = yaw;
      this.pitch = pitch;
    }

    public float getYaw() {
      return yaw;
    }

    public float getPitch() {
      return pitch;
    }

    public void setYaw(float yaw) {
      this.yaw = yaw;
    }

    public void setPitch(float pitch) {
      this.pitch = pitch;
    }
  }

  /** The field of view; listeners may change it. */
  public static class ComputeFov extends ViewportEvent {
    private double fov;
    private final boolean usedConfiguredFov;

    public ComputeFov(double fov, boolean usedConfiguredFov) {
      this.fov = fov;
      this.usedConfiguredFov = usedConfiguredFov;
    }

    public boolean usedConfiguredFov() {
      return usedConfiguredFov;
    }

    public double getFOV() {
      return fov;
    }

    public void setFOV(double fov) {
      this.fov = fov;
    }
  }
}
