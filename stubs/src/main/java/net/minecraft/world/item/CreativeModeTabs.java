// Stand-in for Minecraft's CreativeModeTabs (not the real class): tab keys.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
  /** TOOLS_AND_UTILITIES */
  public static final ResourceKey<CreativeModeTab> f_256869_ =
      ResourceKey.create(new ResourceLocation("minecraft", "creative_mode_tab"),
          new ResourceLocation("minecraft", "tools_and_utilities"));
}
