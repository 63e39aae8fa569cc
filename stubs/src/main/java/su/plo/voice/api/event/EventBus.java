// Stand-in for Plasmo Voice's EventBus (not the real API): delivers events to @EventSubscribe methods; the stand-in's is su.plo.voice.standin.Pv.Events.
package su.plo.voice.api.event;

public interface EventBus {
  /** Drops every listener registered for this addon. */
  void unregister(Object addon);
}
