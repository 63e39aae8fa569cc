package com.valderio.phone.client;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.client.skin.Skins;
import com.valderio.phone.client.ui.Glyph;
import com.valderio.phone.client.ui.Glyphs;
import com.valderio.phone.client.ui.PhoneScreen;
import com.valderio.phone.client.ui.Ui;
import com.valderio.phone.net.ActionPacket;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.math.Axis;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.jetbrains.annotations.Nullable;

/**
 * The Camera app — a full-screen capture UI drawn over the world, not a screen.
 */
public final class Camera {

    public static final int PHOTO = 0;
    public static final int PORTRAIT = 1;

    /** Filters in the order the dial steps through them; {@code none} first. */
    public static final String[] FILTERS =
            {"none", "vivid", "warm", "cool", "noir", "mono", "vintage", "dreamy", "cinema", "retro"};

    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_AUTO = 2;

    private static final int[] TIMERS = {0, 3, 10};
    private static final String[] FLASH_KEYS = {"off", "on", "auto"};

    /** The selfie lens's "natural" 1×. */
    private static final float SELFIE_LENS = 2.6f;

    /** Margin the chrome occupies on either side, in GUI pixels — the column. */
    private static final int SIDE = 46;

    private static final int YELLOW = 0xFFFFD60A;

    private static final ResourceLocation LAST = IsaacPhone.id("camera/last");

    /** Saves photos off the render thread. */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "isaacphone-camera");
        t.setDaemon(true);
        return t;
    });

    private static boolean active;
    /** Whether the lens is pointed at the player instead of away from them. */
    private static boolean selfie;
    private static float zoom = 1.0f;
    /** The zoom actually rendered; eases toward {@link #zoom}. */
    private static float lens = 1.0f;
    private static int filter;
    private static int mode;
    private static int timer;
    private static int flash = FLASH_AUTO;
    private static boolean grid;
    /** The perspective before the camera opened, put back on leaving. */
    @Nullable
    private static CameraType before;
    /** The screen to return to if entered from the phone; {@code null} means the camera owns the session. */
    @Nullable
    private static PhoneScreen parked;
    @Nullable
    private static Consumer<Path> then;
    /** Countdown end time, or {@code 0} when idle — a deadline, not a tick counter, so it keeps wall time. */
    private static long countdown;
    private static int beeps;
    /** A shot waits for the next rendered frame to be captured. */
    private static boolean pending;
    private static boolean fired;
    /** A save is in flight; the shutter waits for it. */
    private static boolean saving;
    private static long shotAt;
    private static boolean shotFlash;
    private static long zoomedAt;
    private static long filteredAt;
    private static long savedAt;
    private static long frameAt;

    /** Path of the newest save, shown in the viewfinder's own thumbnail. */
    @Nullable
    private static Path last;
    private static int lastW;
    private static int lastH;
    /** Set when a caller wants the photo back: the photo up for use or retake. */
    @Nullable
    private static Path review;

    private static boolean gridKey;
    private static boolean flashKey;

    /** Whether the steering pose below describes what we last wrote. */
    private static boolean steering;
    private static float yawSet;
    private static float pitchSet;

    private Camera() {}

    public static boolean active() {
        return active;
    }

    public static boolean selfie() {
        return active && selfie;
    }

    /** Whether the camera is showing a saved photo for a decision, not the live view. */
    public static boolean reviewing() {
        return review != null;
    }

    /** The most recently saved photo, if any. */
    @Nullable
    public static Path last() {
        return last;
    }

    private static PhoneSkin skin() {
        return Skins.current();
    }

    /**
     * Opens the camera.
     *
     * @param from the phone screen to park behind the camera and reopen on close, or {@code null}.
     * @param use  given the photo if the player keeps it; with {@code null} photos only go to the gallery.
     */
    public static void open(@Nullable PhoneScreen from, @Nullable Consumer<Path> use) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || active) return;

        parked = from;
        then = use;
        if (from != null) from.park();
        mc.m_91152_(null);

        // Read before forcing first person so close() can put the player's own perspective back.
        before = mc.f_91066_.m_92176_();
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        active = true;
        selfie = false;
        // Only per-shot state is reset. Filter, timer, flash and grid carry over from the last
        // session.
        zoom = 1;
        lens = 1;
        mode = PHOTO;
        countdown = 0;
        pending = false;
        review = null;
        steering = false;
        frameAt = Util.m_137550_();

        Tones.cameraOpen();
    }

    /**
     * Puts the camera away and restores the perspective. With {@code home} the
     * parked phone screen is reopened, otherwise it is abandoned.
     */
    public static void close(boolean home) {
        if (!active) return;
        // active goes false first, so the state below is cleared as the camera leaves.
        active = false;
        pending = false;
        countdown = 0;
        steering = false;
        review = null;

        Minecraft mc = Minecraft.m_91087_();
        if (before != null) mc.f_91066_.m_92157_(before);
        before = null;
        CameraFx.close();

        PhoneScreen to = parked;
        parked = null;
        then = null;
        if (to == null) return;

        if (home && mc.f_91074_ != null && PhoneClient.hasPhone()) {
            mc.m_91152_(to);
            to.unpark();
        } else {
            to.abandon();
        }
    }

    /** Keeps the reviewed photo: closes the camera and hands the photo to the caller. */
    private static void finish(Path photo) {
        // then is copied out first because close() clears it. The callback runs only after the
        // camera has fully closed.
        Consumer<Path> notify = then;
        then = null;
        review = null;
        close(true);
        if (notify != null) notify.accept(photo);
    }

    /** Retakes while reviewing, otherwise puts the camera away. */
    public static void back() {
        if (review != null) retake();
        else close(true);
    }

    /** Discards the photo up for review and goes back to the live lens. */
    private static void retake() {
        Path discard = review;
        review = null;
        if (discard != null) Gallery.delete(discard);
        // The thumbnail empties, but the old texture stays registered under LAST until the next
        // save replaces it.
        last = null;
    }

    /** The shutter was pressed — or "use", while reviewing. */
    public static void shoot() {
        // While a save is in flight or a shot waits for its frame, the shutter does nothing, so at
        // most one photo is ever being taken.
        if (!active || saving || pending) return;
        if (review != null) {
            finish(review);
            return;
        }
        // The shutter during a countdown only cancels it. A new press is needed to start over.
        if (countdown > 0) {
            // Pressing the shutter during the countdown cancels it.
            countdown = 0;
            return;
        }

        int delay = TIMERS[timer];
        if (delay > 0) {
            countdown = Util.m_137550_() + delay * 1000L;
            // One more than the delay, so the first tick beeps. Example: with 3 s, beeps is 4, and
            // the tones play at n = 3, 2 and 1, with none at 0.
            beeps = delay + 1;
        } else {
            fire();
        }
    }

    private static void fire() {
        pending = true;
        fired = flash == FLASH_ON || (flash == FLASH_AUTO && dark());
    }

    private static boolean dark() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return false;
        BlockPos eye = BlockPos.m_274446_(mc.f_91074_.m_146892_());
        // "Dark" means the light at the eye block is below 7. This decides whether auto flash
        // fires.
        return mc.f_91073_.m_46803_(eye) < 7;
    }

    /** Turns the lens around. From review it instead throws the photo away. */
    public static void flip() {
        if (!active) return;
        if (review != null) {
            retake();
            return;
        }
        selfie = !selfie;
        Minecraft.m_91087_().f_91066_.m_92157_(selfie ? CameraType.THIRD_PERSON_FRONT : CameraType.FIRST_PERSON);
        zoom = selfie ? SELFIE_LENS : 1;
        // The lens jumps to the new zoom instead of easing, and steering is cleared so steer()
        // rebases on the new view.
        lens = zoom;
        steering = false;
        zoomedAt = Util.m_137550_();
    }

    public static void filter(int index) {
        filter = Math.floorMod(index, FILTERS.length);
        filteredAt = Util.m_137550_();
    }

    public static void mode(int next) {
        mode = Math.floorMod(next, 2);
        // Clearing filteredAt hides the filter name so it doesn't reappear on a mode switch.
        filteredAt = 0;
    }

    public static void zoom(float factor) {
        // In photo mode the zoom runs from 1× to 8×. In selfie mode it runs from 1.56 to 5.2,
        // which reads as 0.6× to 2× of the selfie lens.
        float lo = selfie ? SELFIE_LENS * 0.6f : 1;
        float hi = selfie ? SELFIE_LENS * 2f : 8;
        zoom = Mth.m_14036_(factor, lo, hi);
        zoomedAt = Util.m_137550_();
    }

    public static void grid(boolean show) {
        grid = show;
    }

    public static void flash(int next) {
        flash = Math.floorMod(next, FLASH_KEYS.length);
    }

    public static void timer(int next) {
        timer = Math.floorMod(next, TIMERS.length);
    }

    public static void tick() {
        if (!active) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // If any of these checks fail, the camera closes with home false, so the parked screen is
        // abandoned instead of reopened.
        if (player == null || !player.m_6084_() || !PhoneClient.hasPhone() || mc.f_91080_ != null) {
            close(false);
            return;
        }

        // The camera plays on the vanilla key binds.
        Options options = mc.f_91066_;
        while (options.f_92096_.m_90859_()) shoot();
        while (options.f_92095_.m_90859_()) flip();
        while (options.f_92103_.m_90859_()) flip();
        while (options.f_92097_.m_90859_()) zoom(selfie ? SELFIE_LENS : 1); // back to 1×
        while (options.f_92094_.m_90859_()) filter(filter - 1);
        while (options.f_92092_.m_90859_()) filter(filter + 1);
        while (options.f_92093_.m_90859_()) mode(mode + 1);
        while (options.f_92098_.m_90859_()) timer(timer + 1);

        long window = mc.m_91268_().m_85439_();
        // Raw key state is polled each tick and acts only on the press edge. Holding G or H
        // toggles once.
        boolean g = InputConstants.m_84830_(window, 71); // G
        if (g && !gridKey) grid = !grid;
        gridKey = g;
        boolean h = InputConstants.m_84830_(window, 72); // H
        if (h && !flashKey) flash(flash + 1);
        flashKey = h;

        if (countdown > 0) {
            long remaining = countdown - Util.m_137550_();
            // Whole seconds left, rounded up. 2500 ms reads as 3, and only a deadline at or past
            // now gives 0.
            int n = (int) Math.ceil(remaining / 1000.0);
            if (n < beeps) {
                beeps = n;
                if (n > 0) Tones.countdown(n);
            }
            // The shot fires on the first tick at or past the deadline, so it can land up to a
            // tick late.
            if (remaining <= 0) {
                countdown = 0;
                fire();
            }
        }
    }

    /** The wheel zooms the live lens. */
    public static boolean scrolled(double delta) {
        if (!active) return false;
        // One wheel step multiplies the zoom by 1.15, and two steps by about 1.32. The wheel is
        // consumed even during review so it doesn't reach anything else.
        if (review == null) zoom(zoom * (float) Math.pow(1.15, delta));
        return true;
    }

    /** The field of view to render with, narrowed by the lens. */
    public static double fov(double base) {
        // Example: a base of 70 at 2× renders at 35.
        return active ? base / lens : base;
    }

    /**
     * Damps look rotation by the zoom so a zoomed-in view stays steady. Returns the
     * adjusted deltas, or {@code null} to leave them alone.
     */
    public static float[] steer(float yaw, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (!active || player == null) {
            steering = false;
            return null;
        }

        // How much rotation survives.
        float scale = 1f / (selfie ? lens / SELFIE_LENS : lens);
        // Rebases whenever steering is off or the damping is negligible. The first damped call
        // after open, flip or close then measures from the player's current pose instead of a
        // stale one, so the view doesn't jump. Example: at 4× in photo mode the scale is 0.25, so
        // turning 8° since the last write keeps only 2°.
        if (!steering || scale > 0.98f) {
            yawSet = player.m_146908_();
            pitchSet = player.m_146909_();
            steering = true;
            return null;
        }

        float realYaw = player.m_146908_();
        float realPitch = player.m_146909_();
        float newYaw = yawSet + (realYaw - yawSet) * scale;
        float newPitch = Mth.m_14036_(pitchSet + (realPitch - pitchSet) * scale, -90f, 90f);

        player.m_146922_(newYaw);
        player.m_146926_(newPitch);
        // The written pose becomes the new reference, so the next call damps only the rotation
        // made since this one.
        yawSet = newYaw;
        pitchSet = newPitch;

        float dPitch = newPitch - realPitch;
        // The returned deltas add what the damping took away, so the caller sees the rotation that
        // was actually applied. In selfie mode the pitch correction is negated.
        return new float[] {yaw + newYaw - realYaw, pitch + (selfie ? -dPitch : dPitch)};
    }

    /**
     * Runs after the level renders: applies filters, portrait depth and flash to
     * the frame, then captures a pending shot. Skipped under a shader pack.
     */
    public static void afterLevel(float partialTick) {
        if (!active || CameraFx.shaderPack()) return;

        // The flash is applied only to the frame being captured, never to the live view.
        boolean flashNow = pending && fired;

        // Skip the fullscreen pass when it would change nothing.
        if (filter != 0 || mode == PORTRAIT || flashNow) {
            CameraFx.process(partialTick, filter, mode == PORTRAIT, flashNow ? 1 : 0, lens);
        }

        if (pending) capture();
    }

    /** Captures a pending shot that {@link #afterLevel} didn't take. */
    public static void late() {
        // Covers shots that afterLevel skipped, such as under a shader pack.
        if (active && pending) capture();
    }

    private static void capture() {
        // Cleared first so that late() in the same frame cannot capture the shot a second time.
        pending = false;

        Minecraft mc = Minecraft.m_91087_();
        NativeImage full = Screenshot.m_92279_(mc.m_91385_());
        // The crop is taken here on the render thread because it reads the window's GUI size. The
        // worker only gets plain numbers.
        int[] crop = crop(full.m_84982_(), full.m_85084_());
        // Without the effects pass the flash is faked by brightening the pixels.
        boolean whiten = fired && !CameraFx.usable();

        shotAt = Util.m_137550_();
        shotFlash = fired;
        saving = true;
        Tones.shutter();
        // Tells the server whether the flash fired.
        PhoneClient.act(ActionPacket.Op.SHUTTER, fired ? "1" : "0");

        // The pixel copy and the save run off the render thread.
        WORK.execute(() -> {
            Path saved = null;
            NativeImage preview = null;
            try {
                BufferedImage image;
                try {
                    image = pixels(full, crop, whiten);
                } finally {
                    // The full frame is closed here whether or not the copy succeeded. The worker
                    // owns it once it is submitted.
                    full.close();
                }
                saved = Gallery.save(image);
                preview = Photos.toNative(Photos.fit(image, 480));
            } catch (IOException | RuntimeException e) {
                IsaacPhone.LOG.warn("Couldn't save a photo", e);
            }
            Path outPath = saved;
            NativeImage outPreview = preview;
            mc.execute(() -> saved(outPath, outPreview));
        });
    }

    /** Copies the cropped frame into an RGB image, brightening it for a faked flash. */
    private static BufferedImage pixels(NativeImage full, int[] crop, boolean whiten) {
        BufferedImage image = new BufferedImage(crop[2], crop[3], BufferedImage.TYPE_INT_RGB);
        int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < crop[3]; y++) {
            for (int x = 0; x < crop[2]; x++) {
                // NativeImage is ABGR; BufferedImage packs RGB inside an int.
                int px = full.m_84985_(crop[0] + x, crop[1] + y);
                int r = px & 0xFF;
                int g = (px >> 8) & 0xFF;
                int b = (px >> 16) & 0xFF;
                if (whiten) {
                    // Example: a channel of 100 becomes 100·3/2 + 12 = 162. A channel of 200
                    // reaches 312 and is clamped to 255.
                    r = Math.min(255, r * 3 / 2 + 12);
                    g = Math.min(255, g * 3 / 2 + 12);
                    b = Math.min(255, b * 3 / 2 + 12);
                }
                data[y * crop[2] + x] = (r << 16) | (g << 8) | b;
            }
        }
        return image;
    }

    private static void saved(@Nullable Path path, @Nullable NativeImage preview) {
        saving = false;
        // A failed save leaves last and review untouched. A preview without a path still owns a
        // native image and is closed here.
        if (path == null || preview == null) {
            if (preview != null) preview.close();
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // The texture takes over the preview and replaces whatever was registered under LAST, so
        // only the newest thumbnail stays loaded.
        DynamicTexture texture = new DynamicTexture(preview);
        texture.m_117960_(true, false);
        mc.m_91097_().m_118495_(LAST, texture);
        last = path;
        lastW = preview.m_84982_();
        lastH = preview.m_85084_();
        savedAt = Util.m_137550_();

        // With a caller waiting, the photo is held up for use or retake.
        if (active && then != null) review = path;
    }

    /** The photo's frame in framebuffer pixels. */
    private static int[] crop(int width, int height) {
        int guiW = Math.max(1, Minecraft.m_91087_().m_91268_().m_85445_());
        // SIDE is in GUI pixels and is scaled to framebuffer pixels. Example: a 1920-wide
        // framebuffer over a 480-wide GUI gives a side of 184. guiW is at least 1 to avoid
        // dividing by zero.
        int side = Math.round((float) (SIDE * width) / guiW);
        return frame(width, height, side);
    }

    /** The 4:3 frame inside the margins — the chrome sits in the bars around it. */
    private static int[] frame(int width, int height, int side) {
        // The frame is at least 1 pixel wide. Its height is 3/4 of its width, unless that would
        // overflow the height, in which case the height is capped and the width recomputed.
        // Example: 480×270 with side 46 gives fw 388 and fh 291. That is capped to 270×360 at x
        // 60, y 0.
        int fw = Math.max(1, width - side * 2);
        int fh = fw * 3 / 4;
        if (fh > height) {
            fh = height;
            fw = fh * 4 / 3;
        }
        return new int[] {(width - fw) / 2, (height - fh) / 2, fw, fh};
    }

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        if (!active) return;

        long now = Util.m_137550_();
        // dt is capped at 0.1 s so a long hitch cannot make the lens overshoot. At 60 fps, k ≈ 1 −
        // e^(−14·0.0167) ≈ 0.21 of the gap is closed per frame.
        float dt = Mth.m_14036_((now - frameAt) / 1000f, 0, 0.1f);
        frameAt = now;
        float k = 1 - (float) Math.exp(-dt * 14);
        lens += (zoom - lens) * k;
        // Snaps the last sliver so lens equals zoom exactly and the easing stops.
        if (Math.abs(zoom - lens) < 0.002f) lens = zoom;

        int[] frame = frame(width, height, SIDE);
        int fx = frame[0], fy = frame[1], fw = frame[2], fh = frame[3];
        int black = 0xFF0A0A0C;

        // Bars around the frame.
        g.m_280509_(0, 0, fx, height, black);
        g.m_280509_(fx + fw, 0, width, height, black);
        // Top and bottom bars exist only when the frame is letterboxed vertically.
        if (fy > 0) {
            g.m_280509_(fx, 0, fx + fw, fy, black);
            g.m_280509_(fx, fy + fh, fx + fw, height, black);
        }

        float leftCx = fx / 2f;
        float rightCx = fx + fw + (width - fx - fw) / 2f;
        float cy = height / 2f;

        if (review != null) {
            reviewing(g, fx, fy, fw, fh, rightCx, cy, width);
            return;
        }

        // Grid: thirds.
        if (grid) {
            int line = 0x55FFFFFF;
            for (int i = 1; i <= 2; i++) {
                g.m_280509_(fx + fw * i / 3, fy, fx + fw * i / 3 + 1, fy + fh, line);
                g.m_280509_(fx, fy + fh * i / 3, fx + fw, fy + fh * i / 3 + 1, line);
            }
        }

        reticle(g, fx + fw / 2f, fy + fh / 2f, now);
        top(g, fx, fy, fw, now);
        bottom(g, fx, fy, fw, fh);

        if (countdown > 0) {
            long remaining = countdown - now;
            // Never shows 0. The last second reads 1 until the shot fires.
            int n = Math.max(1, (int) Math.ceil(remaining / 1000.0));
            // Fades within each second.
            float p = 1 - (remaining % 1000) / 1000f;
            int color = Ui.alpha(0xFFFFFFFF, 0.95f - p * 0.5f);
            Ui.big(g, Component.m_237113_(String.valueOf(n)), fx + fw / 2f, fy + fh / 2f - 16, color, 4);
        }

        settings(g, leftCx, cy, fx);
        controls(g, rightCx, cy, width - fx - fw, now);
        shutterFlash(g, width, height, now);
    }

    /** Focus brackets that squeeze shut when the shot is fired. */
    private static void reticle(GuiGraphics g, float cx, float cy, long now) {
        float t = Mth.m_14036_((now - shotAt) / 260f, 0, 1);
        // Over 260 ms after the shot, the brackets close from a half-size of 16.2 to 12.
        float half = 12 * (1.35f - 0.35f * t);
        int color = Ui.alpha(YELLOW, mode == PORTRAIT ? 0.95f : 0.7f);
        float arm = 4.5f;
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                float x = cx + sx * half;
                float y = cy + sy * half;
                Ui.round(g, Math.min(x, x - sx * arm), y - 0.5f, Math.max(x, x - sx * arm), y + 0.5f, 0.5f, color);
                Ui.round(g, x - 0.5f, Math.min(y, y - sy * arm), x + 0.5f, Math.max(y, y - sy * arm), 0.5f, color);
            }
        }
    }

    private static void top(GuiGraphics g, int fx, int fy, int fw, long now) {
        Font font = Ui.font();
        PhoneSkin skin = skin();
        float cx = fx + fw / 2f;
        int y = fy + 6;

        if (mode == PORTRAIT) {
            Component badge = skin.tr("isaacphone.camera.depth");
            int bw = font.m_92852_(badge) + 12;
            Ui.round(g, cx - bw / 2f, y, cx + bw / 2f, y + 12, 6, YELLOW);
            g.m_280614_(font, badge, Math.round(cx - font.m_92852_(badge) / 2f), y + 2, 0xFF1A1A1A, false);
            y += 16;
        }

        // Warn before the shot when the effects can't be applied.
        if ((filter != 0 || mode == PORTRAIT) && !CameraFx.usable()) {
            Component warn = skin.tr("isaacphone.camera.no_fx");
            PhoneSkin.fit(g, warn, cx, y + 1, fw - 16, 0xFFFFB0A0, true);
        }

        // The filter's name fades out after it is chosen.
        float fade = 1 - Mth.m_14036_((now - filteredAt - 900) / 500f, 0, 1);
        if (filteredAt > 0 && fade > 0.02f) {
            Component name = skin.tr("isaacphone.camera.filter." + FILTERS[filter]);
            Ui.big(g, name, cx, fy + 34, Ui.alpha(0xFFFFFFFF, fade), 2);
        }
    }

    private static void bottom(GuiGraphics g, int fx, int fy, int fw, int fh) {
        Font font = Ui.font();
        float cx = fx + fw / 2f;

        // Zoom readout, relative to the current lens's 1×.
        float shown = selfie ? lens / SELFIE_LENS : lens;
        // Example: 2.0 shows as "2×" and 2.5 as "2.5×".
        String text = String.format(Locale.ROOT, "%.1f×", shown).replace(".0×", "×");
        int w = Math.max(22, font.m_92895_(text) + 10);
        float y = fy + fh - 30;
        // Readings within 0.02 of 1× count as unzoomed.
        boolean zoomed = Math.abs(shown - 1) > 0.02f;
        Ui.round(g, cx - w / 2f, y, cx + w / 2f, y + 13, 6.5f, 0x8C000000);
        g.m_280056_(font, text, Math.round(cx - font.m_92895_(text) / 2f), Math.round(y + 3),
                zoomed ? YELLOW : 0xFFFFFFFF, false);

        Component hint = skin().tr("isaacphone.camera.hint");
        PhoneSkin.fit(g, hint, cx, fy + fh - 12, fw - 12, 0xCCFFFFFF, true);
    }

    /** The settings column left of the frame. */
    private static void settings(GuiGraphics g, float cx, float cy, int room) {
        PhoneSkin skin = skin();
        item(g, cx, cy - 57, Glyphs.BOLT, flash != FLASH_OFF, flash == FLASH_OFF,
                skin.tr("isaacphone.camera.flash." + FLASH_KEYS[flash]), "H", room);
        Component timed = TIMERS[timer] == 0
                ? skin.tr("isaacphone.camera.timer.off")
                : skin.tr("isaacphone.camera.timer.seconds", TIMERS[timer]);
        item(g, cx, cy - 19, Glyphs.TIMER, timer != 0, false, timed, "T", room);
        item(g, cx, cy + 19, Glyphs.GRID, grid, false, skin.tr("isaacphone.camera.grid"), "G", room);
        item(g, cx, cy + 57, Glyphs.SPARKLE, filter != 0, false,
                skin.tr("isaacphone.camera.filter." + FILTERS[filter]), "Q/E", room);
    }

    /** One column button: a disc, what it sets, and the key that sets it. */
    private static void item(GuiGraphics g, float cx, float cy, Glyph glyph, boolean on, boolean off,
                             Component label, String key, int room) {
        int disc = on ? 0x40FFD60A : 0x2EFFFFFF;
        Ui.circle(g, cx, cy - 4, 9.5f, disc);
        int mark = on ? YELLOW : 0xFFFFFFFF;
        glyph.center(g, cx, cy - 4, 10, mark);
        if (off) {
            var st = g.m_280168_();
            st.m_85836_();
            st.m_252880_(cx, cy - 4, 0);
            st.m_252781_(Axis.f_252403_.m_252977_(45));
            g.m_280509_(-7, 0, 7, 1, 0xFFFFFFFF);
            st.m_85849_();
        }
        PhoneSkin.fit(g, label, cx, cy + 8, room - 6, on ? YELLOW : 0xDDFFFFFF, false);
        PhoneSkin.fit(g, Component.m_237113_(key), cx + 11, cy - 15, 20, 0x80FFFFFF, false);
    }

    /** The shooting column at the viewfinder's right edge. */
    private static void controls(GuiGraphics g, float cx, float cy, int room, long now) {
        PhoneSkin skin = skin();
        // The two modes; the active one is yellow.
        Component photo = skin.tr("isaacphone.camera.photo");
        Component portrait = skin.tr("isaacphone.camera.portrait");
        PhoneSkin.fit(g, photo, cx, cy - 76, room - 6, mode == PHOTO ? YELLOW : 0x99FFFFFF, false);
        PhoneSkin.fit(g, portrait, cx, cy - 66, room - 6, mode == PORTRAIT ? YELLOW : 0x99FFFFFF, false);
        PhoneSkin.fit(g, Component.m_237113_("F"), cx, cy - 56, 20, 0x80FFFFFF, false);

        Ui.circle(g, cx, cy - 32, 10, 0x33ffffff);
        Glyphs.FLIP.center(g, cx, cy - 32, 11, 0xffffffff);

        // The shutter.
        float press = Mth.m_14036_((now - shotAt) / 180f, 0, 1);
        // The shutter core dips to 8.8 when pressed and grows back to 11 over 180 ms.
        float r = 11 - 2.2f * (1 - press);
        Ui.ring(g, cx, cy, 14.5f, 12.8f, 0xF2FFFFFF);
        int core = countdown > 0 ? 0xFFFF453A : saving ? 0xFFBBBBBB : 0xFFFFFFFF;
        Ui.circle(g, cx, cy, r, core);
        if (countdown > 0) Glyphs.TIMER.center(g, cx, cy, 10, 0xFFFFFFFF);

        thumbnail(g, cx, cy + 34, now);
    }

    private static void thumbnail(GuiGraphics g, float cx, float cy, long now) {
        float t = Mth.m_14036_((now - savedAt) / 260f, 0, 1);
        // Eases out from half-size 5.5 to 10 over 260 ms after a save.
        float r = 10 * (0.55f + 0.45f * (1 - (1 - t) * (1 - t)));
        if (last == null) {
            Ui.round(g, cx - 10, cy - 10, cx + 10, cy + 10, 4, 0x26ffffff);
            return;
        }
        Ui.round(g, cx - r - 1, cy - r - 1, cx + r + 1, cy + r + 1, 5, 0xe6ffffff);
        Ui.picture(g, new Pictures.Slot(LAST, lastW, lastH), cx - r, cy - r, cx + r, cy + r, 4);
    }

    /** The photo up for a decision, with the two verbs that settle it. */
    private static void reviewing(GuiGraphics g, int fx, int fy, int fw, int fh, float cx, float cy, int width) {
        PhoneSkin skin = skin();
        g.m_280509_(fx, fy, fx + fw, fy + fh, 0xFF000000);
        Ui.picture(g, new Pictures.Slot(LAST, lastW, lastH), fx, fy, fx + fw, fy + fh, 0);

        int room = width - fx - fw;
        Ui.circle(g, cx, cy - 26, 13, 0xff30d158);
        Glyphs.CHECK.center(g, cx, cy - 26, 12, 0xffffffff);
        PhoneSkin.fit(g, skin.tr("isaacphone.camera.use"), cx, cy - 9, room - 6, 0xffffffff, false);

        Ui.circle(g, cx, cy + 22, 11, 0x40ffffff);
        Glyphs.FLIP.center(g, cx, cy + 22, 12, 0xffffffff);
        PhoneSkin.fit(g, skin.tr("isaacphone.camera.retake"), cx, cy + 37, room - 6, 0xddffffff, false);

        PhoneSkin.fit(g, skin.tr("isaacphone.camera.review_hint"), fx + fw / 2f, fy + fh - 12, fw - 12,
                0xe6ffffff, true);
    }

    /** A full-screen blink while a photo is taken. */
    private static void shutterFlash(GuiGraphics g, int width, int height, long now) {
        long t = now - shotAt;
        // Nothing is drawn outside the 320 ms after a shot, including before the first shot, when
        // shotAt is 0.
        if (t < 0 || t > 320) return;
        // A dark blink first, then the flash's white one.
        if (t < 90) g.m_280509_(0, 0, width, height, Ui.alpha(0xFF000000, 0.6f * (1 - t / 90f)));
        if (shotFlash) g.m_280509_(0, 0, width, height, Ui.alpha(0xFFFFFFFF, 0.9f * (1 - t / 320f)));
    }

    public static void reset() {
        close(false);
        // Unlike close(), this also forgets the last photo.
        last = null;
    }
}
