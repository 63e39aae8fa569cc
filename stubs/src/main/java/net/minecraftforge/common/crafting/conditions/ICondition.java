// Stand-in for Forge's ICondition (not the real interface): a recipe condition.
package net.minecraftforge.common.crafting.conditions;

import net.minecraft.resources.ResourceLocation;

public interface ICondition {
  ResourceLocation getID();

  boolean test(IContext context);

  interface IContext {
    /** Extra: a context with nothing in it (conditions here read no tags). */
    IContext EMPTY = new IContext() {};
  }
}
