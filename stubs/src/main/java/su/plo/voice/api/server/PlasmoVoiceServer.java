// Stand-in for Plasmo Voice's PlasmoVoiceServer (not the real API): the server API handed to SERVER addons.
package su.plo.voice.api.server;

import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.encryption.Encryption;
import su.plo.voice.api.event.EventBus;
import su.plo.voice.api.server.audio.line.ServerSourceLineManager;
import su.plo.voice.api.server.config.ServerConfig;
import su.plo.voice.api.server.player.ServerPlayerManager;
import su.plo.voice.standin.Pv;

public interface PlasmoVoiceServer {
  static AddonsLoader getAddonsLoader() {
    return Pv.ADDONS;
  }

  ServerSourceLineManager getSourceLineManager();

  EventBus getEventBus();

  ServerPlayerManager getPlayerManager();

  ServerConfig getConfig();

  Encryption getDefaultEncryption();
}
