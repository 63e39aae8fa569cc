// Stand-in for Forge's ScreenEvent (not the real class): something happens to a screen.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

public class ScreenEvent extends Event {
  private final @Nullable Screen screen;

  public ScreenEvent(@Nullable Screen screen) {
    this.screen = screen;
  }

  /** Stand-in extra (Forge's name): the screen concerned. */
  public @Nullable Screen getScreen() {
    return screen;
  }

  /** A screen is about to open; cancelable. */
  public static class Opening extends ScreenEvent {
    private final @Nullable Screen newScreen;

    public Opening(@Nullable Screen current, @Nullable Screen newScreen) {
      super(current);
      this.newScreen = newScreen;
    }

    public @Nullable Screen getNewScreen() {
      return newScreen;
    }
  }
}
