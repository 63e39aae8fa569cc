// Stand-in for Plasmo Voice's AddonLoaderScope (not the real API): which side an addon is for.
package su.plo.voice.api.addon;

public enum AddonLoaderScope {
  CLIENT, SERVER
}
