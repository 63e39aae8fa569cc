// Stand-in for Mojang brigadier's RootCommandNode (not the real class): the tree's root.
package com.mojang.brigadier.tree;

import java.util.Map;

import com.mojang.brigadier.StringReader;

public class RootCommandNode<S> extends CommandNode<S> {
  public RootCommandNode() {
    super(null, null);
  }

  @Override
  public String getName() {
    return "";
  }

  @Override
  public void parse(StringReader reader, Map<String, Object> args) {}
}
