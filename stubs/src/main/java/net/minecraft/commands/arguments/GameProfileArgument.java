// Stand-in for Minecraft's GameProfileArgument (not the real class): an online player's name, or
// a UUID (the online player's profile, else a profile named by the UUID text).
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Resolves a name only among online players and a UUID to an online or made-up profile;
 * Minecraft's argument also takes @ selectors, which here fail as an empty name.
 */
public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
  private GameProfileArgument() {}

  /** gameProfile() */
  public static GameProfileArgument m_94584_() {
    return new GameProfileArgument();
  }

  /** getGameProfiles */
  public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> ctx, String name)
      throws CommandSyntaxException {
    return ctx.getArgument(name, Result.class).getNames(ctx.getSource());
  }

  @Override
  public Result parse(StringReader reader) throws CommandSyntaxException {
    String text = reader.readUnquotedString();
    if (text.isEmpty()) throw CommandSyntaxException.at("Expected a player name", reader);
    return source -> {
      ServerPlayer p = source.m_81377_().m_6846_().getPlayerByName(text);
      if (p != null) return List.of(p.m_36316_());
      UUID id;
      try {
        id = UUID.fromString(text);
      } catch (IllegalArgumentException e) {
        throw new CommandSyntaxException("Unknown player");
      }
      p = source.m_81377_().m_6846_().m_11259_(id);
      return List.of(p != null ? p.m_36316_() : new GameProfile(id, text));
    };
  }

  @FunctionalInterface
  public interface Result {
    Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
  }
}
