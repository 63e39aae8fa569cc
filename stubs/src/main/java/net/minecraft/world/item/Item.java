// Stand-in for Minecraft's Item (not the real class): an item type. Extra: id() (its key in
// standin.Host.ITEMS, null when unregistered), maxStackSize().
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import standin.Host;

public class Item implements ItemLike {
  private final int maxStack;

  public Item(Item.Properties p) {
    this.maxStack = p.maxStack;
  }

  @Override
  public Item m_5456_() {
    return this;
  }

  /** Extra: the registry id, looked up in Host.ITEMS. */
  public @Nullable ResourceLocation id() {
    for (Map.Entry<ResourceLocation, Item> e : Host.ITEMS.entrySet()) {
      if (e.getValue() == this) return e.getKey();
    }
    return null;
  }

  /** Extra. */
  public int maxStackSize() {
    return maxStack;
  }

  /** use: nothing happens by default. */
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
    return new InteractionResultHolder<>(InteractionResult.PASS, player.m_21120_(hand));
  }

  /** interactLivingEntity */
  public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
    return InteractionResult.PASS;
  }

  /** appendHoverText */
  public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {}

  @Override
  public String toString() {
    ResourceLocation id = id();
    return id != null ? id.toString() : super.toString();
  }

  public static class Properties {
    int maxStack = 64;

    public Properties() {}

    /** stacksTo */
    public Item.Properties m_41487_(int max) {
      maxStack = max;
      return this;
    }
  }
}
