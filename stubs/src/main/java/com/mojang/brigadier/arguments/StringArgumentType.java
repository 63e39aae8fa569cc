// Stand-in for Mojang brigadier's StringArgumentType (not the real class): one word or the rest of
// the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
  private final boolean greedy;

  private StringArgumentType(boolean greedy) {
    this.greedy = greedy;
  }

  public static StringArgumentType word() {
    return new StringArgumentType(false);
  }

  public static StringArgumentType greedyString() {
    return new StringArgumentType(true);
  }

  public static String getString(CommandContext<?> ctx, String name) {
    return ctx.getArgument(name, String.class);
  }

  @Override
  public String parse(StringReader reader) throws CommandSyntaxException {
    // Empty input gives brigadier an empty string, for a word or a greedy rest alike; this stub
    // throws instead.
    if (greedy) {
      String rest = reader.getRemaining();
      if (rest.isEmpty()) throw CommandSyntaxException.at("Expected text", reader);
      reader.setCursor(reader.getString().length());
      return rest;
    }
    String word = reader.readUnquotedString();
    if (word.isEmpty()) throw CommandSyntaxException.at("Expected a word", reader);
    return word;
  }
}
