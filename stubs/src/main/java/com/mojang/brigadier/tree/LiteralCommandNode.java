// Stand-in for Mojang brigadier's LiteralCommandNode (not the real class): a fixed word.
package com.mojang.brigadier.tree;

import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Matches as brigadier does, but records no node range, and has no getLiteral.
 */
public class LiteralCommandNode<S> extends CommandNode<S> {
  private final String literal;

  public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
    super(command, requirement);
    this.literal = literal;
  }

  @Override
  public String getName() {
    return literal;
  }

  @Override
  public void parse(StringReader reader, Map<String, Object> args) throws CommandSyntaxException {
    int start = reader.getCursor();
    String s = reader.getString();
    int end = start + literal.length();
    if (s.startsWith(literal, start) && (end == s.length() || s.charAt(end) == ' ')) {
      reader.setCursor(end);
      return;
    }
    throw CommandSyntaxException.at("Expected literal " + literal, reader);
  }
}
