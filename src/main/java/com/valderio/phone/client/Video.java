package com.valderio.phone.client;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.client.skin.Skins;
import com.valderio.phone.client.ui.Glyph;
import com.valderio.phone.client.ui.Glyphs;
import com.valderio.phone.client.ui.Ui;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.net.FramePacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.PeerPacket;
import com.valderio.phone.server.Calls;
import com.valderio.phone.server.Videos;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Video in phone calls: captures the game view, sends it to the server as JPEG frames, and
 * draws each member's tile with their feed, a stand-in figure and reactions.
 */
@Mod.EventBusSubscriber(modid = "isaacphone", value = Dist.CLIENT)
public final class Video {

    public static final int OFF = 0, FRONT = 1, BACK = 2;

    /** Reaction glyphs, indexed by reaction kind. */
    public static final Glyph[] REACTIONS = {
        Glyphs.HEART, Glyphs.THUMB, Glyphs.SMILE, Glyphs.SPARKLE, Glyphs.FLAME, Glyphs.STAR
    };

    /** 0xAARRGGBB — each reaction is drawn in its own color. */
    public static final int[] REACTION_COLORS = {
        0xFFFF4D6D, 0xFFFFC53D, 0xFFFFD60A, 0xFF8FD3FF, 0xFFFF7A1A, 0xFFFFE066
    };

    private static final int SEND_W = 224, SEND_H = 126;
    private static final long BACKDROP_GAP = 1500L;
    private static final long POP_MS = 1900L;

    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "isaacphone-video");
        t.setDaemon(true);
        return t;
    });

    /** What we have received from one member: their camera frame and their blurred backdrop. */
    private static final class Feed {

        final int slot;
        @Nullable
        DynamicTexture frame, backdrop;
        long frameAt, backdropAt;

        Feed(int slot) {
            this.slot = slot;
        }

        ResourceLocation frameId() {
            return IsaacPhone.id("video/frame_" + slot);
        }

        ResourceLocation backdropId() {
            return IsaacPhone.id("video/backdrop_" + slot);
        }
    }

    /** A reaction drifting up a tile. */
    private record Pop(int slot, int kind, long at, float drift, float size) {
    }

    private static int mine;
    // Whether to turn our camera on by itself once the call is dialing or live.
    private static boolean wanted;
    // When we last set `mine`. For a short while after that, call() doesn't let a snapshot from
    // the server overwrite it.
    private static long askedAt;
    private static long frameAt, backdropAt;
    private static boolean busy;
    @Nullable
    private static TextureTarget mid, view, soft;

    private static final Map<Integer, Feed> FEEDS = new HashMap<>();
    private static final Map<Integer, Integer> POSES = new HashMap<>();
    // Stand-in players for members who aren't in our level, by player id.
    private static final Map<UUID, RemotePlayer> PUPPETS = new HashMap<>();
    private static final List<Pop> POPS = new ArrayList<>();
    @Nullable
    private static ClientLevel puppetLevel;
    private static boolean drawing;

    public static int mine() {
        return mine;
    }

    public static boolean on() {
        return mine != OFF;
    }

    public static void set(int mode) {
        // Turning the camera on is refused while video is disabled, but turning it off always goes
        // through.
        if (mode != OFF && !PhoneClient.video) {
            PhoneClient.notice("isaacphone.notice.video_off");
            return;
        }
        mine = mode;
        askedAt = Util.m_137550_();
        // Zeroing the timestamps makes the next capture send right away.
        frameAt = 0L;
        backdropAt = 0L;
        PhoneClient.act(ActionPacket.Op.VIDEO, String.valueOf(mode));
        if (mode == OFF) {
            release();
        }
    }

    public static void toggle() {
        set(mine == OFF ? FRONT : OFF);
    }

    public static void flip() {
        if (mine != OFF) {
            set(mine == FRONT ? BACK : FRONT);
        }
    }

    public static void dialed() {
        wanted = PhoneClient.video;
    }

    // ---------------------------------------------------------------- state

    /** Whether the call screen should use the video layout. */
    public static boolean layout(PhoneClient.CallView call) {
        if (!call.active() || call.state() == Calls.State.RECORDING) {
            return false;
        }
        if (mine != OFF) {
            return true;
        }
        for (CallPacket.Member m : call.members()) {
            if (m.video() != OFF) {
                return true;
            }
        }
        return false;
    }

    /** The first answered member with a camera on. */
    @Nullable
    public static CallPacket.Member showing(PhoneClient.CallView call) {
        for (CallPacket.Member m : call.members()) {
            if (m.video() != OFF && !m.ringing()) {
                return m;
            }
        }
        return null;
    }

    public static void call(PhoneClient.CallView old, PhoneClient.CallView now) {
        if (!now.active()) {
            if (mine != OFF || !FEEDS.isEmpty()) {
                forget();
            }
            wanted = false;
            return;
        }

        // Turn the camera on once the call is dialing or live, if that was asked for.
        if (wanted && (now.state() == Calls.State.OUTGOING || now.state() == Calls.State.LIVE) && mine == OFF) {
            wanted = false;
            set(FRONT);
        }

        // Follow the server's value for our camera, but not right after we changed it ourselves.
        if (Util.m_137550_() - askedAt > 1500L && now.video() != mine
                && (now.state() == Calls.State.LIVE || now.state() == Calls.State.OUTGOING)) {
            mine = now.video();
            if (mine == OFF) {
                release();
            }
        }

        // Drop the feeds of members whose camera is off or who have left.
        List<Integer> keep = new ArrayList<>();
        for (CallPacket.Member m : now.members()) {
            // A negative slot is never kept, so its feed is dropped.
            if (m.video() != OFF && m.slot() >= 0) {
                keep.add(m.slot());
            }
        }
        // The iterator is what allows removal while looping.
        var it = FEEDS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (keep.contains(e.getKey())) {
                continue;
            }
            drop(e.getValue());
            it.remove();
        }
    }

    public static void answered(PhoneClient.CallView call) {
        CallPacket.Member caller = showing(call);
        if (caller == null || !PhoneClient.video) {
            return;
        }
        // Answering a call that has video on turns our camera on too.
        wanted = true;
    }

    // ------------------------------------------------------------ reactions

    /** Sends a reaction during a live call. */
    public static void react(int kind) {
        PhoneClient.CallView call = PhoneClient.call;
        if (call.state()!= Calls.State.LIVE || kind < 0 || kind >= REACTIONS.length) {
            return;
        }
        PhoneClient.act(ActionPacket.Op.REACT, String.valueOf(kind));
        // Shown on our own tile as well.
        pop(call.slot(), kind);
    }

    // A few spread up the tile, the way a reaction actually lands on one.
    private static void pop(int slot, int kind) {
        long now = Util.m_137550_();
        for (int i = 0; i < 4; i++) {
            // Four pops start at 0, 110, 220 and 330 ms, with drift in [-1, 1) and size in [0.8,
            // 1.3).
            POPS.add(new Pop(slot, kind, now + i * 110L, (float) (Math.random() * 2 - 1), 0.8f + (float) Math.random() * 0.5f));
        }
        Tones.react();
    }

    // ------------------------------------------------------------ receiving

    /** Decodes off the render thread, then shows the picture on it. */
    public static void feed(int slot, int kind, byte[] data) {
        // A single worker thread decodes frames one at a time, in the order they arrive.
        WORK.execute(() -> {
            NativeImage image = Photos.decode(data, 400);
            if (image != null) {
                // Textures may only be touched on the render thread.
                Minecraft.m_91087_().execute(() -> show(slot, kind, image));
            }
        });
    }

    private static void show(int slot, int kind, NativeImage image) {
        // A feed is only created while a call is active.
        if (!PhoneClient.call.active()) {
            // The call ended while the worker was still decoding.
            image.close();
            return;
        }
        Feed feed = FEEDS.computeIfAbsent(slot, Feed::new);
        // Kind 0 is a camera frame (sent from the view target), and kind 1 is a backdrop (sent
        // from the soft target).
        boolean isFrame = kind == Videos.FRAME;
        DynamicTexture tex = isFrame ? feed.frame : feed.backdrop;
        NativeImage pixels = tex == null ? null : tex.m_117991_();

        // When the size is unchanged, copy into the existing texture instead of making a new one.
        if (tex != null && pixels != null && pixels.m_84982_() == image.m_84982_()
                && pixels.m_85084_() == image.m_85084_()) {
            pixels.m_85054_(image);
            tex.m_117985_();
            image.close();
        } else {
            DynamicTexture made = new DynamicTexture(image); // owns it now
            // Linear filtering, so a camera picture drawn large doesn't turn blocky.
            made.m_117960_(true, false);
            Minecraft.m_91087_().m_91097_().m_118495_(isFrame ? feed.frameId() : feed.backdropId(), made);
            if (isFrame) {
                feed.frame = made;
            } else {
                feed.backdrop = made;
            }
        }

        if (isFrame) {
            feed.frameAt = Util.m_137550_();
        } else {
            feed.backdropAt = Util.m_137550_();
        }
    }

    // ----------------------------------------------------------- peers

    public static void peer(int slot, int kind, int value) {
        // Kind 0 is a pose, and kind 1 is a reaction whose index is checked against REACTIONS.
        if (kind == PeerPacket.POSE) {
            POSES.put(slot, value);
        } else if (kind == PeerPacket.REACT && value >= 0 && value < REACTIONS.length) {
            pop(slot, value);
        }
    }

    // ------------------------------------------------------------ time

    public static void tick() {
        long now = Util.m_137550_();
        // Drops each pop 1900 ms after its start, which keeps t in pops() between 0 and 1.
        POPS.removeIf(p -> now - p.at > POP_MS);
        if (mine != OFF && !PhoneClient.call.active()) {
            // The call is over; drop everything video.
            forget();
        }
    }

    // ----------------------------------------------------------- capture

    /** Captures after the world is drawn, unless a shader pack is in use. */
    public static void afterLevel() {
        // Exactly one of afterLevel() and late() captures in a frame.
        if (CameraFx.shaderPack()) {
            return;
        }
        capture();
    }

    /** Captures late in the frame when a shader pack is in use. */
    public static void late() {
        if (CameraFx.shaderPack()) {
            capture();
        }
    }

    private static void capture() {
        if (mine == OFF || !PhoneClient.call.active()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();

        if (mid == null) {
            // 896x504, 448x252 and 48x27 are all 16:9. Each step scales down, and the blur comes
            // from the large last step.
            mid = target(896, 504, false);
        }
        if (view == null) {
            view = target(448, 252, false);
        }
        if (soft == null) {
            // Tiny and linearly filtered: this becomes a blurred backdrop.
            soft = target(48, 27, true);
        }
        // Center crop to 16:9, so the picture isn't stretched.
        int w = main.f_83915_, h = main.f_83916_;
        // For 1920x1200, cw = min(1920, 2133) = 1920 and ch = 1080, so 60 rows are cut from the
        // top and bottom. For 1000x1000, ch = 562 and y0 = 219.
        int cw = Math.min(w, h * 16 / 9), ch = cw * 9 / 16;
        int x0 = (w - cw) / 2, y0 = (h - ch) / 2;
        blit(main, x0, y0, x0 + cw, y0 + ch, mid);

        // Scale down in steps.
        blit(mid, 0, 0, mid.f_83915_, mid.f_83916_, view);
        blit(view, 0, 0, view.f_83915_, view.f_83916_, soft);
        // The blits keep the world's alpha; force it to opaque.
        opaque(view);
        opaque(soft);
        // The blits and the alpha clear leave the default framebuffer bound, so the main target is
        // bound for writing again before the rest of the frame draws.
        main.m_83947_(true);

        long now = Util.m_137550_();
        // Only one encode is in flight at a time. The targets above are still refreshed while
        // busy, so our own tile stays current even when no frame is sent.
        if (busy) {
            return;
        }
        // BACK sends the sharp view as kind 0 at the chosen rate, for example 10 fps gives a frame
        // every 100 ms. FRONT sends only the blurred backdrop as kind 1, every 1500 ms. Math.max
        // keeps a zero rate from dividing by zero.
        if (mine == BACK && now - frameAt >= 1000 / Math.max(1, PhoneClient.videoFps)) {
            frameAt = now;
            send(view, Videos.FRAME, true);
        } else if (mine == FRONT && now - backdropAt >= BACKDROP_GAP) {
            backdropAt = now;
            send(soft, Videos.BACKDROP, false);
        }
    }

    private static TextureTarget target(int w, int h, boolean smooth) {
        // Color only, with no depth buffer.
        TextureTarget t = new TextureTarget(w, h, false, Minecraft.f_91002_);

        // Nearest for the sharp targets, linear for the blurred backdrop.
        t.m_83936_(smooth ? GL11.GL_LINEAR : GL11.GL_NEAREST);

        // Start out cleared to opaque black.
        t.m_83931_(0.0F, 0.0F, 0.0F, 1.0F);
        t.m_83954_(Minecraft.f_91002_);
        return t;
    }

    private static void blit(RenderTarget from, int x0, int y0, int x1, int y1, RenderTarget to) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to.f_83920_);
        GlStateManager._glBlitFrameBuffer(x0, y0, x1, y1, 0, 0, to.f_83915_, to.f_83916_,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
        // Leaves the default framebuffer bound.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    private static void opaque(RenderTarget t) {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, t.f_83920_);
        // Only alpha is written, so the clear sets alpha to 1 and leaves the picture's colors
        // alone.
        RenderSystem.colorMask(false, false, false, true);
        RenderSystem.clearColor(0, 0, 0, 1);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
        // Without restoring the mask, later drawing would write alpha only.
        RenderSystem.colorMask(true, true, true, true);
    }

    @SuppressWarnings("DataFlowIssue")
    private static void send(TextureTarget from, int kind, boolean halve) {
        NativeImage image = new NativeImage(from.f_83915_, from.f_83916_, false);
        RenderSystem.bindTexture(from.m_83975_());
        image.m_85045_(0, true); // reads the bound texture back
        image.m_85122_();

        busy = true;
        // For example, 24 KB gives a limit of 24576 bytes.
        int limit = PhoneClient.videoKB * 1024;
        WORK.execute(() -> {
            byte[] jpeg;
            try {
                jpeg = encode(image, halve, limit);
            } catch (IOException | RuntimeException e) {
                IsaacPhone.LOG.debug("Couldn't encode a video frame", e);
                jpeg = null;
            } finally {
                // The read-back image is closed here on every path, success or failure.
                image.close();
            }
            byte[] sent = jpeg;
            Minecraft.m_91087_().execute(() -> {
                // This is cleared on the render thread even when encoding failed, so the next
                // capture can try again. Mode and call are checked again because either may have
                // ended while the worker encoded.
                busy = false;
                if (sent != null && mine != OFF && PhoneClient.call.active()) {
                    Net.toServer(new FramePacket(kind, sent));
                }
            });
        });
    }

    // ----------------------------------------------------------- encoding

    /**
     * Box-downscales the frame (by 2 when halving) and compresses it to a JPEG within
     * {@code limit} bytes, trying lower qualities in turn; null if none fits.
     */
    private static byte[] encode(NativeImage image, boolean halve, int limit) throws IOException {
        // Halving turns the 448x252 view into 224x126. With odd sizes, integer division drops the
        // last row or column.
        int step = halve ? 2 : 1, w = image.m_84982_() / step, h = image.m_85084_() / step;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();

        // NativeImage pixels are ABGR; the BufferedImage wants RGB. Each output pixel averages
        // a step x step block.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0;
                for (int dy = 0; dy < step; dy++) {
                    for (int dx = 0; dx < step; dx++) {
                        int c = image.m_84985_(x * step + dx, y * step + dy);
                        r += (c) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += (c >> 16) & 0xFF;
                    }
                }
                int n = step * step;
                // Integer averages: four red values summing to 1021 give 255.
                px[y * w + x] = (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }

        // Qualities are tried from high to low, and the first one that fits the limit wins.
        for (float q : new float[]{0.72f, 0.6f, 0.45f, 0.3f}) {
            byte[] jpeg = Photos.jpeg(out, q);
            if (jpeg.length <= limit) {
                return jpeg;
            }
        }
        // Too big even at the lowest quality: this frame is skipped.
        return null;
    }

    // -------------------------------------------------------------- drawing

    /**
     * One member's tile. With the back camera it shows their frame; otherwise their blurred
     * backdrop with their figure standing in it, or their avatar when they have no player id.
     */
    public static void tile(GuiGraphics g, CallPacket.Member m, float x0, float y0, float x1, float y1,
        float r, boolean talking, long now) {
        Feed feed = FEEDS.get(m.slot());

        if (m.video() == BACK) {
            if (feed != null && feed.frame != null && feed.frame.m_117991_() != null) {
                NativeImage px = feed.frame.m_117991_();
                framed(g, new Pictures.Slot(feed.frameId(), px.m_84982_(), px.m_85084_()), x0, y0, x1, y1, r);
            } else {
                // Camera on, nothing decoded yet.
                waiting(g, m, x0, y0, x1, y1, r, now);
            }
        } else {
            if (feed != null && feed.backdrop != null && feed.backdrop.m_117991_() != null) {
                NativeImage px = feed.backdrop.m_117991_();
                Ui.picture(g, new Pictures.Slot(feed.backdropId(), px.m_84982_(), px.m_85084_()), x0, y0, x1, y1, r);
                Ui.round(g, x0, y0, x1, y1, r, 0x30000000);
            } else {
                backdrop(g, m.number(), x0, y0, x1, y1, r);
            }
            if (m.id() != null) {
                puppet(g, m.id(), PhoneClient.name(m.number(), m.label()), POSES.get(m.slot()), x0, y0, x1, y1, talking, now);
            } else {
                // No player to draw, so the contact avatar stands in.
                stranger(g, m, x0, y0, x1, y1);
            }
        }

        pops(g, m.slot(), x0, y0, x1, y1, now);
    }

    /** Our own tile: the captured view, or our backdrop with our own figure in it. */
    public static void self(GuiGraphics g, float x0, float y0, float x1, float y1, float r, int slot, long now) {
        Minecraft mc = Minecraft.m_91087_();

        // Our own tile reads the local target directly instead of a decoded copy.
        if (mine == BACK && view != null) {
            Ui.surface(g, view.m_83975_(), view.f_83915_, view.f_83916_, x0, y0, x1, y1, r);
        } else {
            if (soft != null) {
                Ui.surface(g, soft.m_83975_(), soft.f_83915_, soft.f_83916_, x0, y0, x1, y1, r);
                Ui.round(g, x0, y0, x1, y1, r, 0x30000000);
            } else {
                backdrop(g, PhoneClient.number, x0, y0, x1, y1, r);
            }
            if (mc.f_91074_ != null) {
                puppet(g, mc.f_91074_, null, x0, y0, x1, y1, false, now);
            }
        }

        pops(g, slot, x0, y0, x1, y1, now);
    }

    // -------------------------------------------------------------- framing

    /**
     * Fills the tile with the picture; when the shapes differ a lot, darkens that and draws the
     * whole picture letterboxed on top.
     */
    private static void framed(GuiGraphics g, Pictures.Slot slot, float x0, float y0,
        float x1, float y1, float r) {
        // Math.max guards against a zero height.
        float ar = (float) slot.width() / Math.max(1, slot.height());
        float box = (x1 - x0) / Math.max(1f, y1 - y0);
        Ui.picture(g, slot, x0, y0, x1, y1, r);

        // Within 35% the tile is simply filled. A 224x126 frame (ar 1.78) in a square tile differs
        // by about 44%, so it is letterboxed at 100x56.
        if (Math.abs(box - ar) / ar < 0.35f) {
            return;
        }

        Ui.round(g, x0, y0, x1, y1, r, 0x99000000);
        float w = x1 - x0, h = w / ar;
        if (h > y1 - y0) {
            h = y1 - y0;
            w = h * ar;
        }
        float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f;
        Ui.picture(g, slot, cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f, Math.min(r, 4f));
    }

    private static void waiting(GuiGraphics g, CallPacket.Member m, float x0, float y0, float x1, float y1,
        float r, long now) {
        backdrop(g, m.number(), x0, y0, x1, y1, r);
        float ph = (now % 1200) / 1200f;
        float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f;
        // Three pulsing dots.
        for (int i = 0; i < 3; i++) {
            float a = 0.35f + 0.65f * (float) Math.max(0, Math.sin((ph - i * 0.15f) * Math.PI * 2));
            Ui.circle(g, cx - 6 + i * 6, cy, 1.8f, Ui.alpha(0xFFFFFFFF, a));
        }
    }

    /** A member with no player id: their contact avatar, centered on the tile. */
    private static void stranger(GuiGraphics g, CallPacket.Member m, float x0, float y0, float x1, float y1) {
        // At most 56 pixels.
        int px = Math.round(Math.min(56f, Math.min(x1 - x0, y1 - y0) * 0.34f));
        String name = m.number().isEmpty() ? "" : PhoneClient.name(m.number(), m.label());
        Skins.current().threadAvatar(g, m.number(), null, name,
            Math.round((x0 + x1 - px) / 2f), Math.round((y0 + y1 - px) / 2f), px, 0xFF08080A);
    }

    private static void backdrop(GuiGraphics g, String number, float x0, float y0, float x1, float y1, float r) {
        // The hue comes from the number, so the same number always gets the same colors. floorMod
        // keeps negative hashes in 0..359.
        int h = Math.floorMod(number.hashCode() * 31, 360);
        Ui.roundGradient(g, x0, y0, x1, y1, r, Ui.hsl(h, 0.32f, 0.30f), Ui.hsl(h + 30, 0.40f, 0.12f));
    }

    /** The member's figure: the real player if loaded, otherwise a stand-in for a listed player. */
    private static void puppet(GuiGraphics g, UUID id, String name, @Nullable Integer pose,
        float x0, float y0, float x1, float y1, boolean talking, long now) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        Player real = level.m_46003_(id);
        if (real instanceof AbstractClientPlayer p) {
            puppet(g, p, null, x0, y0, x1, y1, talking, now);
            return;
        }
        // Only for players the server lists.
        if (mc.m_91403_() == null || mc.m_91403_().m_104949_(id) == null) {
            return;
        }
        // New level: the stand-ins belong to the old one.
        if (puppetLevel != level) {
            PUPPETS.clear();
            puppetLevel = level;
        }
        RemotePlayer puppet = PUPPETS.computeIfAbsent(id, k -> new RemotePlayer(level, new GameProfile(id, name)));
        puppet(g, puppet, pose, x0, y0, x1, y1, talking, now);
    }

    private static void puppet(GuiGraphics g, AbstractClientPlayer p, @Nullable Integer pose,
        float x0, float y0, float x1, float y1, boolean talking, long now) {
        float h = y1 - y0, w = x1 - x0;

        // From their pose packet, or from the player itself.
        float turn, pitch;
        boolean crouch;
        if (pose != null) {
            turn = PeerPacket.turn(pose);
            pitch = PeerPacket.pitch(pose);
            crouch = (PeerPacket.flags(pose) & 1) != 0;
        } else { // you never get a POSE packet about yourself
            // Head yaw relative to the body, wrapped into -180..180 before the clamp.
            turn = Mth.m_14177_(p.m_6080_() - p.f_20883_);
            pitch = p.m_146909_();
            crouch = p.m_6047_();
        }

        // Keep the head in a natural range, and nod while talking.
        pitch = Mth.m_14036_(pitch, -35f, 40f);
        turn = Mth.m_14036_(turn, -45f, 45f);
        if (talking) {
            // The nod is about 3.5 degrees with a period of about 534 ms.
            pitch += (float) Math.sin(now / 85.0) * 3.5f;
        }

        // These hold the player's real rotation, which the finally block puts back. Players loaded
        // in the level are drawn here too, so without the restore the tile would turn them in the
        // world.
        float sawBody = p.f_20883_, sawBodyO = p.f_20884_;
        float sawTurn = p.m_146908_(), sawTurnO = p.f_19859_;
        float sawPitch = p.m_146909_(), sawPitchO = p.f_19860_;
        float sawHead = p.f_20885_, sawHeadO = p.f_20886_;

        // Upright, with a slow sway around the vertical axis.
        Quaternionf sway = new Quaternionf().rotateZ(3.1415927f).rotateY((float) Math.toRadians((float) Math.sin(now / 1400.0) * 1.6f));
        // The figure fits 1.45 units of height and 0.95 of width. A 100x80 tile gives scale 55.2.
        float scale = Math.min(h / 1.45f, w / 0.95f);
        // The eye line sits at most 40% down the tile. Crouching lowers it by 0.30 scale.
        float eye = y0 + Math.min(h * 0.4f, scale * 0.55f) + (crouch ? scale * 0.30f : 0);
        // The feet go eye height below the eye line, usually past the bottom of the tile, so the
        // scissor leaves only the upper body visible.
        int feet = Math.round(eye + scale * p.m_20236_(p.m_20089_()));

        // Clip the figure to the tile.
        int x = Math.round(x0), y = Math.round(y0), x1i = Math.round(x1), y1i = Math.round(y1);
        g.m_280588_(x, y, x1i, y1i);
        // While this is set, nameTag() hides name tags.
        drawing = true;
        try {
            // Body facing the viewer, head turned by the pose; restored afterwards.
            p.f_20883_ = 180;
            p.f_20884_ = 180;
            p.m_146922_(180 + turn);
            p.f_19859_ = p.m_146908_();
            p.m_146926_(pitch);
            p.f_19860_ = pitch;
            p.f_20885_ = 180 + turn;
            p.f_20886_ = p.f_20885_;

            InventoryScreen.m_280432_(g, Math.round((x0 + x1) / 2f), feet, Math.round(scale), sway, null, p);
            // Clear depth so later drawing isn't hidden behind the figure.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        } finally {
            drawing = false;
            p.f_20883_ = sawBody;
            p.f_20884_ = sawBodyO;
            p.m_146922_(sawTurn);
            p.f_19859_ = sawTurnO;
            p.m_146926_(sawPitch);
            p.f_19860_ = sawPitchO;
            p.f_20885_ = sawHead;
            p.f_20886_ = sawHeadO;
            g.m_280618_();
        }
    }

    /** True while a figure is being drawn in a tile; name tags are hidden then. */
    public static boolean drawing() {
        return drawing;
    }

    @SuppressWarnings("deprecation")
    private static void pops(GuiGraphics g, int slot, float x0, float y0, float x1, float y1, long now) {
        for (Pop p : POPS) {
            // Staggered pops are skipped until their start time arrives.
            if (p.slot != slot || now < p.at) {
                continue;
            }
            float t = (now - p.at) / (float) POP_MS;

            // Rise from near the bottom of the tile, drifting and wobbling sideways.
            float floor = y1 - Math.max(14f, (y1 - y0) * 0.30f);
            float rise = t * (floor - y0) * 0.85f;
            float cx = (x0 + x1) / 2f + p.drift * (x1 - x0) * 0.28f
                    + (float) Math.sin(t * 9f + p.drift * 3f) * 3f;
            float cy = floor - rise;

            // The swell reaches full size at t = 1/6, about 317 ms.
            float swell = Math.min(1f, t * 6f);
            float px = (8f + 6f * p.size) * (0.6f + 0.4f * swell);

            // Fully visible for most of the way, fading out at the end.
            float a = t < 0.70f ? 1f : 1f - (t - 0.70f) / 0.30f;
            if (cy < y0 + 4) {
                continue; // too close to the top of the tile
            }

            Ui.glow(g, cx, cy, px * 0.35f, px * 0.5f, Ui.alpha(REACTION_COLORS[p.kind], 0.35f * a));
            REACTIONS[p.kind].center(g, cx, cy, px, Ui.alpha(REACTION_COLORS[p.kind], a));
        }
    }

    /** Hides name tags while a figure is drawn in a tile or while the camera is active. */
    @SubscribeEvent
    public static void nameTag(RenderNameTagEvent event) {
        if (drawing || Camera.active()) {
            event.setResult(Event.Result.DENY);
        }
    }

    // ----------------------------------------------------------- cleanup

    private static void drop(Feed feed) {
        Minecraft mc = Minecraft.m_91087_();
        if (feed.frame != null) {
            mc.m_91097_().m_118513_(feed.frameId());
        }
        if (feed.backdrop != null) {
            mc.m_91097_().m_118513_(feed.backdropId());
        }
    }

    private static void release() {
        if (mid != null) {
            mid.m_83930_();
        }
        if (view != null) {
            view.m_83930_();
        }
        if (soft != null) {
            soft.m_83930_();
        }
        // Cleared so that capture() makes new targets next time.
        mid = view = soft = null;
    }

    private static void forget() {
        // Unlike set(), this tells the server nothing.
        mine = OFF;
        for (Feed f : FEEDS.values()) {
            drop(f);
        }
        FEEDS.clear();
        POSES.clear();
        POPS.clear();
        release();
    }

    public static void reset() {
        forget();
        wanted = false;
        PUPPETS.clear();
        puppetLevel = null;
    }

    private Video() {
    }
}
