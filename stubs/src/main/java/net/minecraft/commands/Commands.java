// Stand-in for Minecraft's Commands (not the real class): owns the dispatcher and runs command
// lines. Extras: Commands() ctor, getDispatcher().
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

public class Commands {
  private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

  public Commands() {}

  public CommandDispatcher<CommandSourceStack> getDispatcher() {
    return dispatcher;
  }

  /** literal */
  public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
    return LiteralArgumentBuilder.literal(name);
  }

  /** argument */
  public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
    return RequiredArgumentBuilder.argument(name, type);
  }

  /**
   * performPrefixedCommand: runs a command line (a leading '/' is dropped). Errors are told to the
   * source and give 0.
   */
  public int m_230957_(CommandSourceStack source, String command) {
    String line = command.startsWith("/") ? command.substring(1) : command;
    try {
      return dispatcher.execute(line, source);
    } catch (CommandSyntaxException e) {
      source.m_81352_(Component.m_237113_(e.getMessage()));
      return 0;
    } catch (RuntimeException e) {
      e.printStackTrace();
      source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
      return 0;
    }
  }
}
