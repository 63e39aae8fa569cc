// Stand-in for Minecraft's CameraType (not the real class): the perspective modes the mod names.
package net.minecraft.client;

public enum CameraType {
  FIRST_PERSON,
  THIRD_PERSON_FRONT
}
