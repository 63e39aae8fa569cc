// Stand-in for Forge's RegisterClientReloadListenersEvent (not the real class): collects the
// listeners the game calls when client resources (re)load.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
  private final List<PreparableReloadListener> listeners = new ArrayList<>();

  public RegisterClientReloadListenersEvent() {}

  public void registerReloadListener(PreparableReloadListener l) {
    listeners.add(l);
  }

  /** Stand-in extra: the listeners registered, in order. */
  public List<PreparableReloadListener> listeners() {
    return listeners;
  }
}
