// Stand-in for Plasmo Voice's PlasmoVoiceClient (not the real API): the client API handed to CLIENT addons.
package su.plo.voice.api.client;

import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.client.audio.line.ClientSourceLineManager;
import su.plo.voice.standin.Pv;

public interface PlasmoVoiceClient {
  static AddonsLoader getAddonsLoader() {
    return Pv.ADDONS;
  }

  ClientSourceLineManager getSourceLineManager();
}
