// Stand-in for Minecraft's ClickEvent (not the real class): what clicking a piece of chat text does.
package net.minecraft.network.chat;

public class ClickEvent {
  private final ClickEvent.Action action;
  private final String value;

  public ClickEvent(ClickEvent.Action action, String value) {
    this.action = action;
    this.value = value;
  }

  /** Stand-in extra */
  public ClickEvent.Action action() {
    return action;
  }

  /** Stand-in extra */
  public String value() {
    return value;
  }

  public enum Action {
    SUGGEST_COMMAND
  }
}
