// Stand-in for Mojang brigadier's CommandContext (not the real class): the source and the parsed
// arguments of one command run.
package com.mojang.brigadier.context;

import java.util.Map;

import com.mojang.brigadier.Command;

public class CommandContext<S> {
  private final S source;
  private final Map<String, Object> arguments;
  private final Command<S> command;

  /** Extra: built by the stand-in dispatcher. */
  public CommandContext(S source, Map<String, Object> arguments, Command<S> command) {
    this.source = source;
    this.arguments = arguments;
    this.command = command;
  }

  public S getSource() {
    return source;
  }

  /** Extra: the parsed value of an argument node. */
  public <V> V getArgument(String name, Class<V> type) {
    Object value = arguments.get(name);
    if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
    if (!type.isInstance(value)) {
      throw new IllegalArgumentException("Argument '" + name + "' is " + value.getClass() + ", not " + type);
    }
    return type.cast(value);
  }

  /** Extra. */
  public Command<S> getCommand() {
    return command;
  }
}
