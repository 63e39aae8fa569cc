// Stand-in for Minecraft's TagKey (not the real class): a tag's registry and id.
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<?> f_203867_, ResourceLocation f_203868_) {
  /** Stand-in extra: the tag id (same as f_203868_()). */
  public ResourceLocation location() {
    return f_203868_;
  }
}
