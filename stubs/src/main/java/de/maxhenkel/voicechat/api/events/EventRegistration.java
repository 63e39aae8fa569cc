// Stand-in for Simple Voice Chat's EventRegistration (not the real API): where a plugin registers its event listeners.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
  /** The listener gets every event that is an instance of the type. */
  <T extends Event> void registerEvent(Class<T> type, Consumer<T> listener);
}
