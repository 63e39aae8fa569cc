// Stand-in for Plasmo Voice's ServerConfig (not the real API): the voice server's settings.
package su.plo.voice.api.server.config;

public interface ServerConfig {
  Voice voice();

  interface Voice {
    Proximity proximity();

    interface Proximity {
      int defaultDistance();
    }
  }
}
