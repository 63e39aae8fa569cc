// Stand-in for Forge's RegisterEvent (not the real class; not used by the mod): standin.Loader posts
// it on the mod bus, and every DeferredRegister hooked to that bus registers its entries then.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
  public RegisterEvent() {}
}
