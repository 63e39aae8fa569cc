// Stand-in for Minecraft's EntitySelector (not the real class): a player name, or @s / @p for the
// source's own player.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
  private final String text;

  public EntitySelector(String text) {
    this.text = text;
  }

  public String text() {
    return text;
  }

  /** The one online player this selects. */
  public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
    if (text.equals("@s") || text.equals("@p")) return source.m_81375_();
    ServerPlayer p = source.m_81377_().m_6846_().getPlayerByName(text);
    if (p == null) throw new CommandSyntaxException("No player was found");
    return p;
  }
}
