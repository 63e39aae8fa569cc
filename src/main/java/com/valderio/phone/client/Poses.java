package com.valderio.phone.client;

import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.server.Cameras;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Arm poses for holding the phone camera or recording video, for the local player and, from
 * synced cues, for other players. Also plays the shutter and reaction particle cues.
 */
@Mod.EventBusSubscriber(modid="isaacphone", value=Dist.CLIENT)
public final class Poses {

    /** Camera held out in front. */
    public static final HumanoidModel.ArmPose AIM = HumanoidModel.ArmPose.create("ISAACPHONE_AIM", false,
            (model, entity, arm) -> hold(model, arm, -1.5F, 0.38F, 0.7F));

    /** Selfie grip, camera turned back toward the face. */
    public static final HumanoidModel.ArmPose SELFIE = HumanoidModel.ArmPose.create("ISAACPHONE_SELFIE", false,
            (model, entity, arm) -> hold(model, arm, -1.3F, -0.42F, 0.3F));

    /** Phone held for video recording. */
    public static final HumanoidModel.ArmPose VIDEO = HumanoidModel.ArmPose.create("ISAACPHONE_VIDEO", false,
            (model, entity, arm) -> hold(model, arm, -1.15F, 0.5F, 0.45F));

    /** Grip used while the video view is drawing. */
    public static final HumanoidModel.ArmPose LENS = HumanoidModel.ArmPose.create("ISAACPHONE_LENS", false,
            (model, entity, arm) -> hold(model, arm, -1.4F, -0.2F, 0.15F));

    private static void hold(HumanoidModel<?> model, HumanoidArm arm, float lift, float inward, float follow) {
        ModelPart part = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        float turn = Mth.m_14177_(model.f_102808_.f_104204_ * 57.295776F) * 0.017453292F;
        part.f_104203_ = lift + model.f_102808_.f_104203_ * follow;
        part.f_104204_ = turn * follow + (arm == HumanoidArm.RIGHT ? -inward : inward);
        part.f_104205_ = 0F;
    }

    private static final ParticleOptions[] REACTIONS = {
            ParticleTypes.f_123750_, ParticleTypes.f_123748_, ParticleTypes.f_123758_,
            ParticleTypes.f_123810_, ParticleTypes.f_123744_, ParticleTypes.f_123815_,
    };

    /** Entity id → synced pose of other players. */
    private static final Map<Integer, Integer> POSES = new HashMap<>();
    private static int sent = 0;

    private Poses() {}

    /** What I hold right now (0 none, 1 camera, 2 selfie, 3 video); the camera wins over the video recorder. */
    public static int mine() {
        if (Camera.active()) return Camera.selfie() ? Cameras.SELFIE : Cameras.AIM;
        return Video.mine() != 0 ? Cameras.VIDEO : Cameras.OFF;
    }

    /** Sends the pose only when it changes. */
    public static void tick() {
        int want = mine();
        if (want == sent) return;
        sent = want;
        PhoneClient.act(ActionPacket.Op.CAMERA, String.valueOf(want));
    }

    /** Forget poses and the last sent pose. */
    public static void reset() {
        POSES.clear();
        sent = 0;
    }

    private static int poseOf(Player player) {
        if (player == Minecraft.m_91087_().f_91074_) return mine();
        return POSES.getOrDefault(player.m_19879_(), 0);
    }

    @SubscribeEvent
    public static void render(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        int pose = poseOf(player);
        if (pose == Cameras.OFF && !Video.drawing()) return;
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        HumanoidModel.ArmPose arm = Video.drawing() ? LENS : pose == Cameras.SELFIE ? SELFIE
                : pose == Cameras.VIDEO ? VIDEO : AIM;
        if (player.m_5737_() == HumanoidArm.RIGHT) model.f_102816_ = arm;
        else model.f_102815_ = arm;
    }

    /** Applies a synced pose (0–3), a shutter cue (8, 9 with flash) or a reaction burst (16 and up) for an entity. */
    public static void cue(int entity, int kind) {
        if (kind <= Cameras.VIDEO) {
            if (kind == Cameras.OFF) POSES.remove(entity);
            else POSES.put(entity, kind);
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity at = level == null ? null : level.m_6815_(entity);
        if (at == null) return;
        if (kind == Cameras.SHUTTER || kind == Cameras.FLASH) {
            Tones.shutterFrom(at);
            if (kind == Cameras.FLASH) {
                Vec3 eye = at.m_146892_().m_82549_(at.m_20154_().m_82490_(0.6D));
                level.m_7106_(ParticleTypes.f_123747_, eye.f_82479_, eye.f_82480_, eye.f_82481_, 0, 0, 0);
            }
            return;
        }
        int reaction = kind - Cameras.REACT;
        if (reaction < 0 || reaction >= REACTIONS.length) return;
        burst(level, at, reaction);
    }

    private static void burst(ClientLevel level, Entity at, int reaction) {
        RandomSource random = level.m_213780_();
        ParticleOptions type = REACTIONS[reaction];
        int count = reaction == 0 ? 5 : 9;
        double top = at.m_20186_() + at.m_20206_() + 0.25D;
        for (int i = 0; i < count; i++) {
            double x = at.m_20185_() + (random.m_188500_() - 0.5D) * 0.9D;
            double z = at.m_20189_() + (random.m_188500_() - 0.5D) * 0.9D;
            double y = top + random.m_188500_() * 0.4D;
            if (type == ParticleTypes.f_123758_) {
                // Note particles take their color from the x speed.
                level.m_7106_(type, x, y, z, random.m_188503_(24) / 24.0D, 0, 0);
            } else {
                level.m_7106_(type, x, y, z,
                        (random.m_188500_() - 0.5D) * 0.04D, 0.03D + random.m_188500_() * 0.05D,
                        (random.m_188500_() - 0.5D) * 0.04D);
            }
        }
    }
}
