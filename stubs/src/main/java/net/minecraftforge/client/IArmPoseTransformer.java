// Stand-in for Forge's IArmPoseTransformer (not the real interface): poses a model's arms for a
// custom ArmPose.
package net.minecraftforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface IArmPoseTransformer {
  void applyTransform(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm);
}
