// Stand-in for Plasmo Voice's ServerActivation (not the real API): a way of speaking (the stand-in has only proximity).
package su.plo.voice.api.server.audio.capture;

public interface ServerActivation {
  boolean isProximity();

  boolean isStereoSupported();
}
