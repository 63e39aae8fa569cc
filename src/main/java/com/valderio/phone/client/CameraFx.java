package com.valderio.phone.client;

import com.valderio.phone.IsaacPhone;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the camera's filters through a {@link PostChain}, so the screen is shaded on the GPU instead
 * of walked in Java.
 *
 * <p>The chain runs over the frame vanilla already drew.</p>
 */
public final class CameraFx {
    private static final ResourceLocation CHAIN = IsaacPhone.id("shaders/post/camera.json");

    /**
     * Built on the first process() and closed by close() or reload().
     */
    @Nullable
    private static PostChain chain;
    /** Don't try again once a chain has failed: one error in the log is a warning, a new one a frame. */
    private static boolean broken;

    /** The size the chain last hit, so a resize reaches it. */
    private static int width = -1, height = -1;

    /**
     * False after a load failure, and while a shader pack is in use.
     */
    public static boolean usable() {
        return !broken && !shaderPack();
    }

    /**
     * Whether an Iris shader pack is in use, asked through Iris's API by reflection. The filters are
     * off while one is.
     */
    @Nullable
    private static Boolean iris;
    @Nullable
    private static Object irisApi;
    @Nullable
    private static Method irisOn;

    public static boolean shaderPack() {
        // The lookup is done once. A missing Iris class or method sets iris to false for good.
        if (iris == null) {
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisOn = api.getMethod("isShaderPackInUse");
                iris = true;
            } catch (ReflectiveOperationException | LinkageError e) {
                iris = false;
            }
        }
        if (!iris || irisOn == null) return false;
        try {
            // Asked on every call, since the pack can be switched while playing. Any failure
            // counts as no pack.
            return (boolean) irisOn.invoke(irisApi);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Runs the chain over what vanilla has just drawn.
     */
    public static void process(float partial, int filter, boolean portrait, float flash, float lens) {
        if (!usable()) return;
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();

        if (chain == null) {
            try {
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(), main, CHAIN);
            } catch (IOException | RuntimeException e) {
                IsaacPhone.LOG.warn("Couldn't load the camera shaders, so filters are off", e);
                broken = true;
                return;
            }
            // Forces the size check below to resize a freshly built chain.
            width = -1; // a new chain hasn't been resized to this target
            height = -1;
        }
        // Keep the chain the size of the main target.
        if (main.f_83915_ != width || main.f_83916_ != height) {
            // Resizes only when the main target's size differs from the last one applied.
            chain.m_110025_(main.f_83915_, main.f_83916_);
            width = main.f_83915_;
            height = main.f_83916_;
        }

        // The passes are private, so they are read by their field name.
        List<PostPass> passes = ObfuscationReflectionHelper.getPrivateValue(
                PostChain.class, chain, "f_110009_");
        // Every pass gets the same uniforms, each frame, before the chain runs.
        if (passes != null) for (PostPass pass : passes) {
            EffectInstance shader = pass.m_110074_();
            shader.m_108960_("Filter").m_5985_(filter);
            shader.m_108960_("Portrait").m_5985_(portrait ? 1f : 0f);
            shader.m_108960_("Flash").m_5985_(flash);
            // The far plane distance.
            shader.m_108960_("Far").m_5985_(mc.f_91063_.m_172790_());
            shader.m_108960_("Lens").m_5985_(lens);
        }

        chain.m_110023_(partial);

        // Bind the main target again for the rest of the frame.
        main.m_83947_(false);
    }

    public static void close() {
        // Nulling the chain makes the next process() build a new one.
        if (chain != null) chain.close();
        chain = null;
    }

    /** On resource reload: drop the chain and try again, in case the reload is what fixed the shaders. */
    public static void reload() {
        close();
        // Clearing broken allows one more load attempt. The cached Iris check is kept.
        broken = false;
    }

    private CameraFx() {
    }
}
