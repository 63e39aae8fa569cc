// Stand-in for Minecraft's SoundManager (not the real class): plays nothing.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
  /** Stand-in ctor for the stand-in Minecraft. */
  public SoundManager() {}

  /** play */
  public void m_120367_(SoundInstance s) {}
}
