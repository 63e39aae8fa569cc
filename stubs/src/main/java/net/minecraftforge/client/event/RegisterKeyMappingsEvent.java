// Stand-in for Forge's RegisterKeyMappingsEvent (not the real class): collects the mod's key
// mappings and, as Forge does, adds them to the options' key mappings.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
  private final List<KeyMapping> mappings = new ArrayList<>();

  public RegisterKeyMappingsEvent() {}

  /** register */
  public void register(KeyMapping key) {
    mappings.add(key);
    Minecraft mc = Minecraft.m_91087_();
    if (mc != null) mc.f_91066_.addKeyMapping(key);
  }

  /** Stand-in extra: the mappings registered, in order. */
  public List<KeyMapping> mappings() {
    return mappings;
  }
}
