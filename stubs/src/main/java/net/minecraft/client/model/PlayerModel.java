// Stand-in for Minecraft's PlayerModel (not the real class): a HumanoidModel with nothing more.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
  /** Stand-in ctor. */
  public PlayerModel() {}
}
