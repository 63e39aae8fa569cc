// Stand-in for Minecraft's Player (not the real class): profile, inventory; the hands are
// inventory slots (selected hotbar slot and the off-hand slot). Extra: Player(Level, GameProfile).
package net.minecraft.world.entity.player;

import java.util.Optional;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Player with a game profile and an inventory whose selected hotbar slot and slot 40 serve as the
 * main and off hand.
 */
public abstract class Player extends LivingEntity {
  private final GameProfile profile;
  private final Inventory inventory = new Inventory(this);

  public Player(Level level, GameProfile profile) {
    super(level);
    this.profile = profile;
    if (profile.getId() != null) this.uuid = profile.getId();
  }

  /** getInventory */
  public Inventory m_150109_() {
    return inventory;
  }

  /** getGameProfile */
  public GameProfile m_36316_() {
    return profile;
  }

  @Override
  public ItemStack m_21120_(InteractionHand hand) {
    return hand == InteractionHand.MAIN_HAND ? inventory.m_8020_(inventory.selected)
        : inventory.m_8020_(Inventory.OFFHAND_SLOT);
  }

  @Override
  public void setItemInHand(InteractionHand hand, ItemStack stack) {
    inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.OFFHAND_SLOT, stack);
  }

  /** playNotifySound: no sound in the stand-in. */
  public void m_6330_(SoundEvent s, SoundSource src, float vol, float pitch) {}

  /** displayClientMessage: no-op here. */
  public void m_5661_(Component msg, boolean actionBar) {}

  /** getLastDeathLocation */
  public Optional<GlobalPos> m_219759_() {
    // Always empty in this stub, unlike Minecraft, which returns the player's recorded last death
    // position.
    return Optional.empty();
  }

  @Override
  public Component m_5446_() {
    return Component.m_237113_(profile.getName());
  }

  @Override
  public float m_20206_() {
    // Fixed at 1.8 for every pose here, unlike Minecraft, where a crouching player is shorter.
    return 1.8f;
  }

  @Override
  public float m_20236_(Pose pose) {
    return pose == Pose.CROUCHING ? 1.27f : 1.62f;
  }
}
