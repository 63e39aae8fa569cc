// Stand-in for Minecraft's HoverEvent (not the real class): what hovering a piece of chat text shows.
package net.minecraft.network.chat;

public class HoverEvent {
  private final HoverEvent.Action<?> action;
  private final Object value;

  public <T> HoverEvent(HoverEvent.Action<T> action, T value) {
    this.action = action;
    this.value = value;
  }

  /** Stand-in extra */
  public HoverEvent.Action<?> action() {
    return action;
  }

  /** Stand-in extra */
  public Object value() {
    return value;
  }

  public static class Action<T> {
    /** SHOW_TEXT */
    public static final HoverEvent.Action<Component> f_130831_ = new Action<>("show_text");

    private final String name;

    private Action(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
