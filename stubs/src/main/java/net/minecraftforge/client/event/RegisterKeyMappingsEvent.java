// Stand-in for Forge's RegisterKeyMappingsEvent (not the real class): as Forge does, adds the mod's
// key mappings to the options' key mappings.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
  public RegisterKeyMappingsEvent() {}

  /** register */
  public void register(KeyMapping key) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc != null) mc.f_91066_.addKeyMapping(key);
  }
}
