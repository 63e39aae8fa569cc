// Stand-in for Forge's IConditionSerializer (not the real interface): reads/writes a condition's JSON.
package net.minecraftforge.common.crafting.conditions;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

public interface IConditionSerializer<T extends ICondition> {
  void write(JsonObject json, T value);

  T read(JsonObject json);

  ResourceLocation getID();
}
