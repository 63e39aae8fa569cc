// Stand-in for Mojang brigadier's CommandNode (not the real class): a node of the command tree.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class CommandNode<S> {
  private final List<CommandNode<S>> children = new ArrayList<>();
  private Command<S> command;
  private final Predicate<S> requirement;

  protected CommandNode(Command<S> command, Predicate<S> requirement) {
    this.command = command;
    this.requirement = requirement;
  }

  public abstract String getName();

  /** Reads this node's part of the input at the cursor; stores an argument's value in args. */
  public abstract void parse(StringReader reader, Map<String, Object> args) throws CommandSyntaxException;

  public Command<S> getCommand() {
    return command;
  }

  public boolean canUse(S source) {
    return requirement == null || requirement.test(source);
  }

  /** Literals first (in order added), then arguments. */
  public Collection<CommandNode<S>> getChildren() {
    List<CommandNode<S>> out = new ArrayList<>();
    for (CommandNode<S> c : children) if (c instanceof LiteralCommandNode) out.add(c);
    for (CommandNode<S> c : children) if (!(c instanceof LiteralCommandNode)) out.add(c);
    return out;
  }

  public CommandNode<S> getChild(String name) {
    for (CommandNode<S> c : children) if (c.getName().equals(name)) return c;
    return null;
  }

  /** Adds a child; a child of the same name is merged (its executor and children carried over). */
  public void addChild(CommandNode<S> node) {
    CommandNode<S> old = getChild(node.getName());
    if (old == null || old.getClass() != node.getClass()) {
      children.add(node);
      return;
    }
    if (node.command != null) old.command = node.command;
    for (CommandNode<S> grand : node.children) old.addChild(grand);
  }
}
