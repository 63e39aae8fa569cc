// Stand-in for Minecraft's SimpleSoundInstance (not the real class): a positioned or UI sound; the
// stand-in plays no sound, so nothing is kept.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
  public SimpleSoundInstance(SoundEvent s, SoundSource src, float vol, float pitch, RandomSource r, double x, double y, double z) {}

  /** forUI */
  public static SimpleSoundInstance m_119755_(SoundEvent s, float pitch, float vol) {
    return new SimpleSoundInstance(s, null, vol, pitch, null, 0, 0, 0);
  }
}
