package com.valderio.phone.server;

import com.valderio.phone.PhoneConfig;
import com.valderio.phone.net.CuePacket;
import com.valderio.phone.net.FeedPacket;
import com.valderio.phone.net.FramePacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.PeerPacket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/** Video frames, tracked heads and reactions: the visual side of {@link Calls}. */
public final class Videos {
    /** Outgoing video modes: off, front camera (tracked head over a backdrop), back camera (frames). */
    public static final int OFF = 0, FRONT = 1, BACK = 2;

    /** What a {@link FeedPacket} carries: a camera frame, or a backdrop behind the head. */
    public static final int FRAME = 0, BACKDROP = 1;

    /** How many reactions {@link #react} accepts. */
    public static final int REACTIONS = 6;

    /** The biggest picture a frame may be. Bigger ones are refused, never shrunk. */
    public static final int WIDEST = 320, TALLEST = 240;

    /**
     * At most one backdrop per 900 ms, and reactions at least 350 ms apart.
     */
    private static final long BACKDROP_GAP = 900L, REACT_GAP = 350L;

    public static boolean enabled() {
        return PhoneConfig.VIDEO.get();
    }

    /** Change your outgoing stream and tell the call. Nothing of yours is sent while this isn't {@link #FRONT} or {@link #BACK}. */
    public static void mode(ServerPlayer player, int mode) {
        Calls.Call call = Calls.callOf(player.m_20148_());
        Calls.Leg leg = call == null ? null : call.legs.get(player.m_20148_());
        // Ignored unless the player is on a call and mode is 0 to 2.
        if (leg == null || mode < OFF || mode > BACK) return;
        if (mode != OFF && !enabled()) {
            PhoneService.notice(player, "isaacphone.notice.video_off");
            // With video disabled, a request to turn it on becomes OFF. It still goes through
            // below, so a running stream is switched off.
            mode = OFF;
        }
        if (leg.video == mode) return;
        leg.video = mode;
        leg.pose = -1;            // so the next pose is new whatever it is
        Calls.send(player.f_8924_, call);
    }

    public static void frame(ServerPlayer player, FramePacket msg) {
        Calls.Call call = Calls.callOf(player.m_20148_());
        Calls.Leg leg = call == null ? null : call.legs.get(player.m_20148_());
        byte[] data = msg.data();
        // At least four bytes, so jpeg can read the two-byte start marker without a bounds check.
        // The cap is VIDEO_KB kibibytes; 64 gives 65 536 bytes.
        if (leg == null || !enabled() || data.length < 4
                || data.length > PhoneConfig.VIDEO_KB.get() * 1024) {
            return;
        }

        long now = System.currentTimeMillis();
        boolean frame = msg.kind() == FRAME;
        // Frames that arrive faster than allowed are dropped silently.
        if (frame) {
            // The minimum gap is 750 ms divided by VIDEO_FPS, using integer division; 15 gives 50
            // ms.
            if (leg.video != BACK || now - leg.frameAt < 750L / PhoneConfig.VIDEO_FPS.get()) return;
        } else {
            if (msg.kind() != BACKDROP || leg.video != FRONT || now - leg.backdropAt < BACKDROP_GAP) return;
        }

        // Only a real JPEG is passed on to others.
        if (!jpeg(data)) return;
        // Stamped only after the picture is accepted, so a refused picture doesn't use up the
        // slot.
        if (frame) leg.frameAt = now; else leg.backdropAt = now;

        FeedPacket feed = new FeedPacket(leg.slot, msg.kind(), data);
        for (UUID id : Calls.audience(call, player.m_20148_())) {
            ServerPlayer p = player.f_8924_.m_6846_().m_11259_(id);
            if (p != null) Net.toPlayer(p, feed);
        }
    }

    /** A JPEG small enough to show. Only the header is read. */
    static boolean jpeg(byte[] data) {
        // Masking with 0xFF compares the bytes as unsigned values. This cheap test rejects most
        // non-JPEG data before ImageIO is touched.
        if ((data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) return false;   // SOI marker
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            if (in == null) return false;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return false;
            ImageReader reader = readers.next();
            try {
                // Forward-only reading with metadata ignored. Only the size is asked for, so no
                // pixels are decoded.
                reader.setInput(in, true, true);
                int w = reader.getWidth(0), h = reader.getHeight(0);
                return w > 0 && h > 0 && w <= WIDEST && h <= TALLEST;
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including runtime exceptions from a malformed header, counts as not a
            // JPEG.
            return false;
        }
    }

    public static void react(ServerPlayer player, int kind) {
        Calls.Call call = Calls.callOf(player.m_20148_());
        Calls.Leg leg = call == null ? null : call.legs.get(player.m_20148_());
        long now = System.currentTimeMillis();
        // Reactions need a live call. kind must be 0 to 5, and repeats within 350 ms are dropped.
        if (leg == null || !call.live || kind < 0 || kind >= REACTIONS
                || now - leg.reactAt < REACT_GAP) return;
        leg.reactAt = now;

        // Sent to everyone else on the call.
        PeerPacket packet = new PeerPacket(leg.slot, PeerPacket.REACT, kind);
        for (Calls.Leg other : call.legs.values()) {
            if (other == leg) continue;
            ServerPlayer p = player.f_8924_.m_6846_().m_11259_(other.id);
            if (p != null) Net.toPlayer(p, packet);
        }

        // Reaction cues start at 16.
        Cameras.near(player, new CuePacket(player.m_19879_(), Cameras.REACT + kind), true);
    }

    /** Sends each front-camera player's head pose to the rest of the call when it changes. */
    static void poses(MinecraftServer server, Calls.Call call) {
        for (Calls.Leg leg : call.legs.values()) {
            if (leg.video != FRONT) continue;
            ServerPlayer p = server.m_6846_().m_11259_(leg.id);
            if (p == null) continue;
            // Three conditions packed as bits 1, 2 and 4, alongside the angles.
            int flags = (p.m_6047_() ? PeerPacket.CROUCH : 0) | (p.f_20911_ ? PeerPacket.SWING : 0) | (p.f_20916_ > 0 ? PeerPacket.HURT : 0);
            int value = PeerPacket.pose(Mth.m_14177_(p.m_6080_() - p.f_20883_),
                    p.m_146909_(), flags);
            // Only changes are sent. Setting pose to -1 in mode forces the next one out.
            if (value == leg.pose) continue;
            leg.pose = value;

            PeerPacket packet = new PeerPacket(leg.slot, PeerPacket.POSE, value);
            for (UUID id : Calls.audience(call, leg.id)) {
                ServerPlayer to = server.m_6846_().m_11259_(id);
                if (to != null) Net.toPlayer(to, packet);
            }
        }
    }

    private Videos() {
    }
}
