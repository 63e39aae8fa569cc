// Stand-in for Mojang brigadier's IntegerArgumentType (not the real class): an int within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Parses and range-checks as brigadier's does, but offers no integer() without bounds, no
 * getMinimum or getMaximum, and no suggestions.
 */
public class IntegerArgumentType implements ArgumentType<Integer> {
  private final int min;
  private final int max;

  private IntegerArgumentType(int min, int max) {
    this.min = min;
    this.max = max;
  }

  public static IntegerArgumentType integer(int min) {
    return new IntegerArgumentType(min, Integer.MAX_VALUE);
  }

  public static IntegerArgumentType integer(int min, int max) {
    return new IntegerArgumentType(min, max);
  }

  public static int getInteger(CommandContext<?> ctx, String name) {
    return ctx.getArgument(name, Integer.class);
  }

  @Override
  public Integer parse(StringReader reader) throws CommandSyntaxException {
    int start = reader.getCursor();
    int value = reader.readInt();
    if (value < min) {
      reader.setCursor(start);
      throw CommandSyntaxException.at("Integer must not be less than " + min + ", found " + value, reader);
    }
    if (value > max) {
      reader.setCursor(start);
      throw CommandSyntaxException.at("Integer must not be more than " + max + ", found " + value, reader);
    }
    return value;
  }
}
