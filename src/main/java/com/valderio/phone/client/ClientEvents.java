package com.valderio.phone.client;

import com.valderio.phone.IsaacPhone;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side game events for the phone and its camera. */
@Mod.EventBusSubscriber(modid = "isaacphone", value = Dist.CLIENT)
public final class ClientEvents {
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Alarms run before the guard below, so they can forget the clock once the world is gone.
        if (event.phase == TickEvent.Phase.END) Alarms.tick();
        // Nothing runs outside a world, not even the camera's start-of-tick step.
        if (mc.f_91074_ == null) return;

        // Only the camera runs at START. Everything below runs at END.
        if (event.phase == TickEvent.Phase.START) {
            // The camera ticks at the start of the tick.
            Camera.tick();
            return;
        }

        // Each time the key reports a press, one toggle is handled, so several presses in one tick
        // aren't lost.
        while (Keys.OPEN.m_90859_()) {
            // The key closes the camera when it's up; otherwise it opens the phone, unless it clashes
            // with another binding.
            if (Camera.active()) Camera.close(true);
            else if (!Keys.clashes(mc.f_91074_)) PhoneClient.open();
        }

        PhoneClient.tick();
        // Moves what you hear to where the phone is held.
        CallSound.tick();
        // Keeps your face current on the server for other clients.
        Faces.tick();
        Video.tick();
        Poses.tick();
    }

    /** Leaving a server: drop everything tied to the old connection. */
    @SubscribeEvent
    public static void leave(ClientPlayerNetworkEvent.LoggingOut event) {
        Camera.reset();
        Video.reset();
        Poses.reset();
        PhoneClient.reset();
        CallSound.reset();
        Faces.reset();
    }

    /** The camera takes the scroll wheel only while no screen is open. */
    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        if (Minecraft.m_91087_().f_91080_ != null) return;
        // Cancelled only when the camera used the scroll. Otherwise the hotbar scrolls as usual.
        if (Camera.scrolled(event.getScrollDelta())) event.setCanceled(true);
    }

    /** While the camera is up, attack and use keys don't reach the world and don't swing the hand. */
    @SubscribeEvent
    public static void interact(InputEvent.InteractionKeyMappingTriggered event) {
        if (!Camera.active()) return;
        // Cancelling alone would still swing the arm, so the swing is turned off too.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /** The camera's own field of view, when the configured one is in use. */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // A field of view another source has already changed is left alone.
        if (event.usedConfiguredFov()) event.setFOV(Camera.fov(event.getFOV()));
    }

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        float[] steered = Camera.steer(event.getYaw(), event.getPitch());
        // Null means the camera isn't steering, so the game's angles stand.
        if (steered == null) return;
        event.setYaw(steered[0]);
        event.setPitch(steered[1]);
    }

    /** With the camera up, only its own overlay is drawn. */
    @SubscribeEvent
    public static void overlay(RenderGuiOverlayEvent.Pre event) {
        if (!Camera.active()) return;
        // Every overlay but the one with this id is cancelled, including the hotbar.
        if (!event.getOverlay().id().equals(IsaacPhone.id("camera"))) event.setCanceled(true);
    }

    /** No hand is drawn while the camera is up. */
    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        if (Camera.active()) event.setCanceled(true);
    }

    /** The pause menu doesn't open over the camera; when the game is paused, the camera steps back. */
    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) {
        if (!Camera.active() || !(event.getNewScreen() instanceof PauseScreen)) return;
        event.setCanceled(true);
        if (Minecraft.m_91087_().m_91302_()) Camera.back();
    }

    /** Runs once the level has been drawn. */
    @SubscribeEvent
    public static void level(RenderLevelStageEvent event) {
        // The event fires for each render stage. Only the one after the level counts here.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Camera.afterLevel(event.getPartialTick());
        Video.afterLevel();
    }

    /** At the end of each render frame. */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Camera.late() can run twice in one frame, here and before the GUI, so it has to bear a
        // repeat.
        if (event.phase == TickEvent.Phase.END) Camera.late();
    }

    /** Before the GUI is drawn. */
    @SubscribeEvent
    public static void gui(RenderGuiEvent.Pre event) {
        Camera.late();
        Video.late();
    }

    private ClientEvents() {
    }
}
