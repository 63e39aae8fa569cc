// Stand-in for Minecraft's LivingEntity (not the real class): hands and body rotation.
// Extra: setItemInHand.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
  /** yBodyRot */
  public float f_20883_;
  /** yBodyRotO */
  public float f_20884_;
  /** yHeadRot */
  public float f_20885_;
  /** yHeadRotO */
  public float f_20886_;
  /** swinging */
  public boolean f_20911_;
  /** hurtTime */
  public int f_20916_;

  private ItemStack mainHand = ItemStack.EMPTY;
  private ItemStack offHand = ItemStack.EMPTY;

  protected LivingEntity(Level level) {
    super(level);
  }

  /** getMainHandItem */
  public ItemStack m_21205_() {
    return m_21120_(InteractionHand.MAIN_HAND);
  }

  /** getOffhandItem */
  public ItemStack m_21206_() {
    return m_21120_(InteractionHand.OFF_HAND);
  }

  /** getItemInHand */
  public ItemStack m_21120_(InteractionHand hand) {
    return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
  }

  /** Extra: puts a stack in a hand. */
  public void setItemInHand(InteractionHand hand, ItemStack stack) {
    if (stack == null) stack = ItemStack.EMPTY;
    if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
    else offHand = stack;
  }

  /** getMainArm */
  public HumanoidArm m_5737_() {
    return HumanoidArm.RIGHT;
  }

  @Override
  public float m_6080_() {
    return f_20885_;
  }
}
