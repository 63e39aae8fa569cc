// Stand-in for Mojang brigadier's CommandDispatcher (not the real class): a small real dispatcher.
// Literal and argument nodes, requirements, executors; no redirects, forks or suggestions.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
  private final RootCommandNode<S> root = new RootCommandNode<>();

  public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
    LiteralCommandNode<S> node = command.build();
    root.addChild(node);
    return node;
  }

  /** Extra: parses and runs one command line (no leading '/'). */
  public int execute(String input, S source) throws CommandSyntaxException {
    StringReader reader = new StringReader(input);
    Failure[] worst = new Failure[1];
    CommandContext<S> ctx = parse(root, reader, source, new HashMap<>(), worst);
    if (ctx == null) {
      Failure f = worst[0] != null ? worst[0] : new Failure("Unknown or incomplete command", 0);
      reader.setCursor(Math.min(f.cursor, input.length()));
      throw CommandSyntaxException.at(f.message, reader);
    }
    return ctx.getCommand().run(ctx);
  }

  private record Failure(String message, int cursor) {}

  private static void fail(Failure[] worst, String message, int cursor) {
    if (worst[0] == null || cursor >= worst[0].cursor) worst[0] = new Failure(message, cursor);
  }

  // Depth first over the children that the source may use; literals are tried before arguments.
  private CommandContext<S> parse(CommandNode<S> node, StringReader reader, S source,
      Map<String, Object> args, Failure[] worst) {
    int start = reader.getCursor();
    boolean any = false;
    // Unlike brigadier, which tries only the literal child matching the next word when there is
    // one (else the argument children) and then picks the best-parsed candidate, this loop goes on
    // to argument siblings after a literal's branch fails and returns the first path that ends on
    // an executor.
    for (CommandNode<S> child : node.getChildren()) {
      if (!child.canUse(source)) continue;
      any = true;
      reader.setCursor(start);
      Map<String, Object> mine = new HashMap<>(args);
      try {
        child.parse(reader, mine);
      } catch (CommandSyntaxException e) {
        if (!(child instanceof LiteralCommandNode)) fail(worst, e.getRawMessage(), reader.getCursor());
        continue;
      }
      if (!reader.canRead()) {
        if (child.getCommand() != null) return new CommandContext<>(source, mine, child.getCommand());
        fail(worst, "Unknown or incomplete command", reader.getCursor());
        continue;
      }
      if (reader.peek() != ' ') {
        fail(worst, "Expected whitespace to end one argument, but found trailing data", reader.getCursor());
        continue;
      }
      reader.skip();
      if (child.getChildren().isEmpty()) {
        fail(worst, "Incorrect argument for command", reader.getCursor());
        continue;
      }
      CommandContext<S> found = parse(child, reader, source, mine, worst);
      if (found != null) return found;
    }
    // A more precise failure found at this spot or further on is kept.
    if (worst[0] == null || worst[0].cursor < start) {
      worst[0] = new Failure(!any || node == root ? "Unknown or incomplete command"
          : "Incorrect argument for command", start);
    }
    return null;
  }
}
