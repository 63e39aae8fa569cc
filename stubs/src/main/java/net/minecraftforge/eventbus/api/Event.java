// Stand-in for Forge's Event (not the real class): base of every event posted on a standin.EventBus.
package net.minecraftforge.eventbus.api;

public class Event {
  private boolean canceled;

  public Event() {}

  public void setCanceled(boolean c) {
    canceled = c;
  }

  /** Extra for the stand-in game: whether a listener canceled the event. */
  public boolean isCanceled() {
    return canceled;
  }

  public void setResult(Result r) {}

  public enum Result {
    ALLOW,
    DEFAULT,
    DENY
  }
}
