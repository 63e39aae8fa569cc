// Stand-in for Simple Voice Chat's VoicechatPlugin (not the real API): a plugin: an id, an init hook and its event registrations.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
  String getPluginId();

  default void initialize(VoicechatApi api) {}

  default void registerEvents(EventRegistration registration) {}
}
