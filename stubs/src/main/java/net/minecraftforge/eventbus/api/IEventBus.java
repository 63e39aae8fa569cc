// Stand-in for Forge's IEventBus (not the real interface); standin.EventBus is the implementation.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
  /** A listener for the event type its parameter names (lambda or method reference). */
  <T extends Event> void addListener(Consumer<T> listener);
}
