// Stand-in for Forge's BuildCreativeModeTabContentsEvent (not the real class): fired on the mod bus
// for a creative tab; keeps what listeners add.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemLike;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
  private final ResourceKey<CreativeModeTab> tab;
  private final List<ItemLike> items = new ArrayList<>();

  public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tab) {
    this.tab = tab;
  }

  public ResourceKey<CreativeModeTab> getTabKey() {
    return tab;
  }

  public void accept(Supplier<? extends ItemLike> item) {
    items.add(item.get());
  }

  /** Extra for the stand-in game: what listeners put in the tab, in order. */
  public List<ItemLike> items() {
    return items;
  }
}
