// Stand-in for Plasmo Voice's AddonsLoader (not the real API): takes an @Addon object; the stand-in's is su.plo.voice.standin.Pv.Addons.
package su.plo.voice.api.addon;

public interface AddonsLoader {
  /** Injects the API into the addon's @InjectPlasmoVoice fields, subscribes it and initializes it. */
  void load(Object addon);
}
