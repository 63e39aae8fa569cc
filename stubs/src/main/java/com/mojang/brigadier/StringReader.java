// Stand-in for Mojang brigadier's StringReader (not the real class): a cursor over a command line,
// used by the stand-in's argument types.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Reads words and integers as brigadier's does, but lacks its quoted strings, booleans, longs,
 * doubles, floats and expect, and canRead takes no length.
 */
public class StringReader {
  private final String string;
  private int cursor;

  public StringReader(String string) {
    this.string = string;
  }

  public String getString() {
    return string;
  }

  public int getCursor() {
    return cursor;
  }

  public void setCursor(int cursor) {
    this.cursor = cursor;
  }

  public boolean canRead() {
    return cursor < string.length();
  }

  public char peek() {
    return string.charAt(cursor);
  }

  public char read() {
    return string.charAt(cursor++);
  }

  public void skip() {
    cursor++;
  }

  public String getRemaining() {
    return string.substring(cursor);
  }

  public static boolean isAllowedInUnquotedString(char c) {
    return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
        || c == '_' || c == '-' || c == '.' || c == '+';
  }

  /** A run of letters, digits and _-.+ (may be empty). */
  public String readUnquotedString() {
    int start = cursor;
    while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
    return string.substring(start, cursor);
  }

  public int readInt() throws CommandSyntaxException {
    int start = cursor;
    while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '.')) cursor++;
    String number = string.substring(start, cursor);
    if (number.isEmpty()) throw CommandSyntaxException.at("Expected integer", this);
    try {
      return Integer.parseInt(number);
    } catch (NumberFormatException e) {
      cursor = start;
      throw CommandSyntaxException.at("Invalid integer '" + number + "'", this);
    }
  }
}
