package com.valderio.phone.client;

import com.valderio.phone.client.skin.Skins;
import com.valderio.phone.client.ui.PhoneScreen;
import com.valderio.phone.client.ui.Ui;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.Net;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.jetbrains.annotations.Nullable;

/**
 * A pinned point: drives a compass arrow at the top of the HUD showing the
 * angle and distance until you reach it. A live-followed target is moved
 * through {@link #move}.
 */
public final class Waypoint {
    /** Distance in blocks at which the target counts as reached. */
    private static final double ARRIVED = 3.5;

    public record Target(int x, int y, int z, String dimension, String label) {
        boolean same(@Nullable Target other) {
            // The label is not compared, so the same spot under another name counts as the same
            // target.
            return other != null && x == other.x && y == other.y && z == other.z && dimension.equals(other.dimension);
        }
    }

    @Nullable
    private static Target target;
    /** Key of a followed live location; null for a fixed pin. */
    @Nullable
    private static String live;

    private Waypoint() {}

    /** This target is already the one on track. */
    public static boolean active(Target t) { return t.same(target); }

    /** Pin it, or unpin it if it is already the active fixed pin. */
    public static boolean toggle(Target t) {
        // one arrow at a time: stop watching a live location
        if (live != null) Net.toServer(ActionPacket.of(ActionPacket.Op.LIVE_UNWATCH));
        // Only a fixed pin toggles off. The same spot while following a live location becomes a
        // fixed pin.
        target = t.same(target) && live == null
                ? null : t;
        live = null;
        return target != null;
    }

    public static void clear() { target = null; live = null; }

    /** Whether the arrow follows the live location with this key. */
    public static boolean following(String key) { return key.equals(live) && target != null; }

    public static void follow(String key, Target t) {
        target = t;
        live = key;
    }

    /** Slide the tracked pin to a fresh report; no-op when nothing is tracked. */
    public static void move(int x, int y, int z, String dimension) {
        // The label is kept, but the new dimension is taken too.
        if (target != null) target = new Target(x, y, z, dimension, target.label());
    }

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Target t = target;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Hidden while the PhoneScreen is open; the pin stays set.
        if (t == null || player == null || mc.f_91073_ == null
                || mc.f_91066_.f_92062_ || mc.f_91080_ instanceof PhoneScreen) return;
        // only shown in the target's dimension
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(t.dimension())) return;

        // +0.5 aims at the block centre on x and z; y uses the block's bottom.
        double dx = t.x() + 0.5 - player.m_20185_();
        // vertical distance counts too
        double dy = t.y() - player.m_20186_();
        double dz = t.z() + 0.5 - player.m_20189_();
        // dx 3, dy 0, dz 4 gives 5 blocks.
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance < ARRIVED) {
            // Arrival also stops a live watch and clears the pin before the sound and notice.
            if (live != null) Net.toServer(ActionPacket.of(ActionPacket.Op.LIVE_UNWATCH));
            target = null;
            live = null;
            Tones.connected();
            PhoneClient.notice("isaacphone.waypoint.arrived");
            return;
        }

        // angle to the target relative to where the player is facing
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float angle = Mth.m_14177_(yaw - player.m_146908_());
        // Distance is shown rounded to whole blocks.
        String meters = Skins.current().tr("isaacphone.waypoint.meters", Math.round(distance)).getString();
        Skins.current().waypoint(g, width / 2, 6, angle, Ui.clip(t.label(), 90), meters);
    }
}
