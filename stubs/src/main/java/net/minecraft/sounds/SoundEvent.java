// Stand-in for Minecraft's SoundEvent (not the real class): a named sound (sounds are not played).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
  private final ResourceLocation id;

  /** Stand-in extra ctor */
  public SoundEvent(ResourceLocation id) {
    this.id = id;
  }

  /** Stand-in extra: the sound's id. */
  public ResourceLocation id() {
    return id;
  }

  @Override
  public String toString() {
    return "SoundEvent{" + id + "}";
  }
}
