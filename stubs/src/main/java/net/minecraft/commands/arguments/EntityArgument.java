// Stand-in for Minecraft's EntityArgument (not the real class): one online player by name.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
  private EntityArgument() {}

  /** player() */
  public static EntityArgument m_91466_() {
    return new EntityArgument();
  }

  /** getPlayer */
  public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
    return ctx.getArgument(name, EntitySelector.class).findSinglePlayer(ctx.getSource());
  }

  @Override
  public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
    if (reader.canRead() && reader.peek() == '@') {
      reader.skip();
      String kind = reader.readUnquotedString();
      if (kind.equals("s") || kind.equals("p")) return new EntitySelector("@" + kind);
      throw CommandSyntaxException.at("Unknown selector type '@" + kind + "'", reader);
    }
    String name = reader.readUnquotedString();
    if (name.isEmpty()) throw CommandSyntaxException.at("Expected a player name", reader);
    return new EntitySelector(name);
  }
}
