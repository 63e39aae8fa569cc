// Stand-in for Minecraft's EntityBoundSoundInstance (not the real class): a sound that follows an
// entity; the stand-in plays no sound, so nothing is kept.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public class EntityBoundSoundInstance implements SoundInstance {
  public EntityBoundSoundInstance(SoundEvent s, SoundSource src, float vol, float pitch, Entity e, long seed) {}
}
