// Stand-in for Minecraft's HumanoidModel (not the real class): only the parts and arm poses the
// mod reads and sets; nothing is rendered.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.IArmPoseTransformer;

public class HumanoidModel<T extends LivingEntity> {
  public ModelPart f_102808_ = new ModelPart(); // head
  public ModelPart f_102811_ = new ModelPart(); // rightArm
  public ModelPart f_102812_ = new ModelPart(); // leftArm
  public HumanoidModel.ArmPose f_102815_ = ArmPose.EMPTY; // leftArmPose
  public HumanoidModel.ArmPose f_102816_ = ArmPose.EMPTY; // rightArmPose

  /** Stand-in ctor: a model with fresh, unrotated parts. */
  public HumanoidModel() {}

  /**
   * An arm pose. The game's is a Forge-extensible enum; here it is a plain class so create can
   * make new values at run time (the mod only stores and assigns them).
   */
  public static final class ArmPose {
    public static final ArmPose EMPTY = new ArmPose("EMPTY", false, null);

    private final String name;
    private final boolean twoHanded;
    private final IArmPoseTransformer transformer;

    private ArmPose(String name, boolean twoHanded, IArmPoseTransformer transformer) {
      this.name = name;
      this.twoHanded = twoHanded;
      this.transformer = transformer;
    }

    public static HumanoidModel.ArmPose create(String name, boolean twoHanded, IArmPoseTransformer transformer) {
      return new ArmPose(name, twoHanded, transformer);
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
