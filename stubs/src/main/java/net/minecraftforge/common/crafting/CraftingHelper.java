// Stand-in for Forge's CraftingHelper (not the real class): keeps the registered condition
// serializers so the stand-in can read a recipe's conditions.
package net.minecraftforge.common.crafting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.crafting.conditions.IConditionSerializer;

import org.jetbrains.annotations.Nullable;

public class CraftingHelper {
  private static final Map<ResourceLocation, IConditionSerializer<?>> SERIALIZERS = new HashMap<>();

  public static IConditionSerializer<?> register(IConditionSerializer<?> serializer) {
    ResourceLocation id = serializer.getID();
    if (SERIALIZERS.containsKey(id) && SERIALIZERS.get(id) != serializer)
      throw new IllegalStateException("Duplicate recipe condition serializer: " + id);
    SERIALIZERS.put(id, serializer);
    return serializer;
  }

  /** Extra for the stand-in game: the serializer registered for a condition type, or null. */
  public static @Nullable IConditionSerializer<?> serializer(ResourceLocation id) {
    return SERIALIZERS.get(id);
  }
}
