// Stand-in for Minecraft's PauseScreen (not the real class): the game menu, empty.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
  public PauseScreen(boolean showPauseMenu) {
    super(Component.m_237115_("menu.game"));
  }
}
