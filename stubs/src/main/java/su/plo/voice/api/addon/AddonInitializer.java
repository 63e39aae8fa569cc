// Stand-in for Plasmo Voice's AddonInitializer (not the real API): what an addon does when the voice server loads or drops it.
package su.plo.voice.api.addon;

public interface AddonInitializer {
  void onAddonInitialize();

  default void onAddonShutdown() {}
}
