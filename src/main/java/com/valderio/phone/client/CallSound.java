package com.valderio.phone.client;

import com.valderio.phone.item.ModItems;
import com.valderio.phone.net.LinePacket;
import com.valderio.phone.voice.Handset;
import com.valderio.phone.voice.Voice;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;

import org.jetbrains.annotations.Nullable;

/**
 * Shapes what a caller hears on a call: a {@link Handset} per line, so every remote voice is
 * filtered on its own, with a fade across each buffer whenever a caller's level changes.
 *
 * <p>It also knows <i>where</i> to put each voice: at the ear, at the hand on speaker, or in front of
 * the face, depending on which hand holds the phone.</p>
 */
public final class CallSound {
    /** Shape call voices like a phone; follows {@link ClientConfig#REALISTIC}. */
    private static volatile boolean on = true;
    /** Whether the call is on speaker. Read each tick, so it can flip mid-call and the filter follows. */
    private static volatile boolean loud;

    /**
     * A line unused for longer than this, 30 seconds, is dropped on the next tick. A later buffer
     * on the same stream then starts over with a fresh filter and fade.
     */
    private static final long IDLE_MS = 30_000L;

    /**
     * Keyed by the stream object, so each stream keeps its own filter history and fade position.
     */
    private static final Map<Object, Line> LINES = new ConcurrentHashMap<>();
    /** Each caller's level, as last received. */
    private static final Map<UUID, Float> LEVELS = new ConcurrentHashMap<>();
    /** The phone in hand: where voices come from on speaker. */
    private static volatile float[] hand = aim(0.3f, -0.55f, -0.78f);
    /** The same, but the phone is up at the ear. */
    private static volatile float[] ear = aim(0.87f, 0.02f, -0.5f);
    /** The phone's screen, right in front of the player's face. */
    private static volatile float[] screen = aim(0.18f, -0.4f, -0.9f);

    /** Called once a tick to pick up the handling and the direction the phone is held. */
    public static void tick() {
        on = ClientConfig.REALISTIC.get();
        loud = PhoneClient.call.speaker();

        // The off hand only counts when the main hand holds no phone.
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) return;
        boolean has = me.m_21205_().m_204117_(ModItems.PHONES);
        boolean offHas = me.m_21206_().m_204117_(ModItems.PHONES);
        // Aim at the side of the hand holding the phone.
        HumanoidArm arm = offHas && !has ? me.m_5737_().m_20828_() : me.m_5737_();
        // Any arm but RIGHT counts as left. side mirrors x, so a right-hand ear at x 0.87 becomes
        // -0.87 on the left.
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        ear = aim(0.87f * side, 0.02f, -0.5f);
        // With no phone in either hand, speaker sound comes from low at that side and barely in
        // front.
        hand = has || offHas ? aim(0.3f * side, -0.55f, -0.78f) : aim(0.3f * side, -0.95f, -0.08f);
        CallSound.screen = aim(0.18f * side, -0.4f, -0.9f);

        // Forget lines that went quiet so the map can't grow.
        long now = System.currentTimeMillis();
        // Only idle lines go here. reset() clears all of them between calls.
        LINES.values().removeIf(line -> now - line.used > IDLE_MS);
    }

    /** Takes a batch of caller levels at once. */
    public static void levels(List<LinePacket.Level> update) {
        // Within one batch, a later entry for the same key wins. Callers missing from the batch
        // keep their last level until forget().
        for (var level : update) LEVELS.put(level.key(), level.level());
    }

    /** Forget them when the call ends, so a stale level can't outlive it. */
    public static void forget() {
        // Lines keep their current fade level. Only the target drops back to 1.
        LEVELS.clear();
    }

    /**
     * Shapes one buffer of a line in place: fades it from where it last was to where it should be
     * now, and through a {@link Handset} when handling is on. Returns false when the buffer should
     * play untouched, so a line nothing changed costs nothing.
     */
    public static boolean shape(Object stream, @Nullable UUID source, short[] buffer, int channels, int kind) {
        // A caller's own level applies to kind 1 voices only.
        float target = kind == Voice.CALL && source != null
                ? LEVELS.getOrDefault(source, 1f)
                : 1f;

        // Preset 0 for a kind 1 voice heard at the ear, 1 otherwise.
        int preset = kind != Voice.CALL || loud ? 1 : 0;
        // compute builds the Line for a stream at most once per call. A preset change gives a new
        // Handset with no history but keeps the level, so the volume doesn't jump.
        Line line = LINES.compute(stream, (k, old) -> {
            if (old == null) return new Line(preset, target);
            // Rebuild the line only when its preset changed, keeping its level.
            return old.handset.preset() == preset ? old : new Line(preset, old.level);
        });
        // Stamped on every buffer so the idle sweep in tick() spares active lines.
        line.used = System.currentTimeMillis();

        // The filter runs before the gain ramp. With handling off, the buffer is only faded.
        if (on) line.handset.process(buffer, channels);

        // The level is stored each buffer, so the next buffer fades on from where this one ended.
        float from = line.level;
        line.level = target;
        // A level that never moved has nothing to fade: leave the buffer as it is, so every line that
        // plays at full volume isn't walked for nothing each time.
        if (from >= 1f && target >= 1f) return on;
        for (int i = 0; i < buffer.length; i++) {
            // Linear ramp that lands exactly on target at the last sample. From 1 to 0.5 over 4
            // samples the gains are 0.875, 0.75, 0.625, 0.5. Interleaved channels are ramped per
            // sample, not per frame. An empty buffer skips the loop.
            buffer[i] = (short) Math.round(buffer[i] * (from + (target - from) * (i + 1) / buffer.length));
        }
        return true;
    }

    /**
     * The direction to play this kind of voice from, or null to hear it in the head.
     * {@code null} too when handling is off.
     */
    @Nullable
    public static float[] place(int kind) {
        // With handling off, every kind is heard in the head.
        if (!on) return null;
        return switch (kind) {
            // In front of the face.
            case Voice.CLIP -> CallSound.screen;
            // From the hand on speaker, from the ear otherwise.
            case Voice.CALL -> loud ? hand : ear;
            // Kinds other than 1 and 3 are never placed.
            default -> null;
        };
    }

    /** Drop every line and its filter history, between calls. */
    public static void reset() {
        // Levels are left alone here. forget() clears those.
        LINES.clear();
    }

    /** The given direction scaled to unit length. */
    private static float[] aim(float x, float y, float z) {
        // Every call passes a non-zero vector. The hand vector 0.3, -0.55, -0.78 has length of
        // about 1.0004, so it barely changes.
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[]{x / length, y / length, z / length};
    }

    /** One line's filter and its position in the fade. */
    private static final class Line {
        private final Handset handset;
        private float level;
        /**
         * Written by shape() and read by the idle sweep in tick().
         */
        private volatile long used = System.currentTimeMillis();

        private Line(int preset, float level) {
            // Preset 0 means a kind 1 voice at the ear. Preset 1 is everything else.
            this.handset = new Handset(preset);
            this.level = level;
        }
    }

    private CallSound() {
    }
}
