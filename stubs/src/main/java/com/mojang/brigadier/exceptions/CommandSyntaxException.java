// Stand-in for Mojang brigadier's CommandSyntaxException (not the real class): a command error with
// a message, optionally pointing at a spot in the input.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
  private final String raw;
  private final String input;
  private final int cursor;

  /** Extra: an error with a plain message. */
  public CommandSyntaxException(String message) {
    this(message, null, -1);
  }

  /** Extra: an error at a position of the input. */
  public CommandSyntaxException(String message, String input, int cursor) {
    super(message, null, false, false);
    this.raw = message;
    this.input = input;
    this.cursor = cursor;
  }

  /** Extra: an error at the reader's cursor. */
  public static CommandSyntaxException at(String message, StringReader reader) {
    return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
  }

  public String getRawMessage() {
    return raw;
  }

  @Override
  public String getMessage() {
    if (input == null || cursor < 0) return raw;
    int at = Math.min(cursor, input.length());
    String before = input.substring(Math.max(0, at - 10), at);
    return raw + " at position " + at + ": " + (at > 10 ? "..." : "") + before + "<--[HERE]";
  }
}
