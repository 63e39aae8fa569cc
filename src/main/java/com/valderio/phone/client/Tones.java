package com.valderio.phone.client;

import com.valderio.phone.client.skin.PhoneSounds;
import com.valderio.phone.client.skin.Skins;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.server.Calls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client phone sounds, all played through the active skin: a tick-driven note queue, the repeating
 * ring and ringback, and one-shot event sounds. The static origin fields decide where a sound
 * comes from.
 */
public final class Tones {
    /** Built-in ringtone count. */
    public static final int RINGTONES = 3;

    /**
     * A pending note, played on a later tick. The origin is captured when the
     * note is queued and used when it fires.
     */
    private record Note(long at, SoundEvent sound,
                        float pitch, float volume, @Nullable Entity from, @Nullable Vec3 spot) {}

    private static final List<Note> QUEUE = new ArrayList<>();
    private static long clock;

    private static long nextRing;
    private static long nextBack;

    /** Entity the current sound comes from; null for the player's own phone. */
    @Nullable
    private static Entity from;
    /** Position the current sound comes from, set around a ring at a block. */
    @Nullable
    private static Vec3 spot;

    public static void tick() {
        clock++;
        // A note is due once the clock reaches its tick. Queued with delay 0 at clock 10, its at
        // is 10, and it plays on the next tick, when clock becomes 11.
        for (Iterator<Note> it = QUEUE.iterator(); it.hasNext(); ) {
            Note n = it.next();
            if (n.at() > clock) continue;
            // The note is removed before the check below, so a skipped entity note is dropped for
            // good, not retried.
            it.remove();
            if (n.from() != null && n.from().m_213877_()) continue;
            play(n.sound(), n.pitch(), n.volume(), n.from(), n.spot());
        }

        var state = PhoneClient.call.state();
        PhoneSounds skin = sounds();

        // ring only for an incoming call, when ringing isn't muted and the player has a phone
        if (state == Calls.State.INCOMING && !PhoneClient.ringQuiet() && PhoneClient.hasPhone()) {
            if (clock >= nextRing) {
                int tone = ClientConfig.RINGTONE.get();
                skin.ring(tone);
                // tell the server which ringtone is playing
                PhoneClient.act(ActionPacket.Op.RINGING, String.valueOf(tone));
                nextRing = clock + skin.ringPeriod();
            }
        } else {
            nextRing = clock; // ring the instant a call starts, not waiting out a period
        }

        if (state == Calls.State.OUTGOING) {
            if (clock >= nextBack) {
                skin.ringback();
                nextBack = clock + skin.ringbackPeriod();
            }
        } else {
            // This is pushed forward every tick until the call goes outgoing, so the first
            // ringback waits. With clock C on the last other tick, it plays when clock reaches C +
            // 14.
            nextBack = clock + 14;
        }
    }

    private static PhoneSounds sounds() { return Skins.current().sounds(); }

    private static boolean quiet() { return ClientConfig.SILENT.get(); }

    /** Preview a ringtone through the active skin. */
    public static void ringtone(int which) { sounds().ring(which); }

    /**
     * Play a ringtone from the given entity. The local player's own ring plays
     * as a normal UI sound; an entity not in the client world is ignored.
     */
    public static void ringFrom(int entity, int which) {
        Minecraft mc = Minecraft.m_91087_();
        Entity phone = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entity);
        if (phone == null) return;
        // The local player's own phone plays with no origin, as a UI sound.
        from = phone == mc.f_91074_ ? null : phone;
        // The origin is static state that play and queue read during the ring. finally resets it
        // even if the skin throws, and notes already queued hold their own copy.
        try {
            sounds().ring(which);
        } finally {
            from = null;
        }
    }

    /** Like {@link #ringFrom}, but the ring comes from a block position. */
    public static void ringAt(BlockPos pos, int which) {
        spot = Vec3.m_82512_(pos);
        try {
            sounds().ring(which);
        } finally {
            spot = null;
        }
    }

    // ── events ──────────────────────────────────────────────────────────────

    public static void message() { if (!quiet() && !PhoneClient.dnd()) sounds().message(); }

    public static void bubble() { if (!quiet()) sounds().bubble(); }

    public static void sent() { if (!quiet()) sounds().sent(); }

    /**
     * Call sounds here and below ignore the silent setting; only the methods guarded by quiet()
     * mute with it. message also checks PhoneClient.dnd().
     */
    public static void connected() { sounds().connected(); }

    public static void ended() {
        // drop queued notes of the player's own phone
        QUEUE.removeIf(n -> n.from() == null && n.spot() == null);
        sounds().ended();
    }

    public static void beep() { sounds().beep(); }

    public static void joined() { sounds().joined(); }

    public static void left() { sounds().left(); }

    public static void tap() { if (!quiet()) sounds().tap(); }

    public static void shutter() { sounds().shutter(); }

    /** A shutter sound from another entity; the local player's own is skipped. */
    public static void shutterFrom(Entity at) {
        if (at == Minecraft.m_91087_().f_91074_) return;
        from = at;
        try {
            sounds().shutter();
        } finally {
            from = null;
        }
    }

    public static void countdown(int seconds) { sounds().countdown(seconds); }

    public static void cameraOpen() { if (!quiet()) sounds().cameraOpen(); }

    public static void react() { if (!quiet()) sounds().react(); }

    public static void key(int digit) { if (!quiet()) sounds().key(digit); }

    // ── melodies ────────────────────────────────────────────────────────────

    /** A semitone offset as a pitch multiplier. */
    public static float semis(int semis) {
        // 12 semitones doubles the pitch (2.0), -12 halves it (0.5), and 7 gives about 1.498.
        return (float) Math.pow(2, semis / 12.0);
    }

    /** Queue a melody: each note is {delay, semitone}. */
    public static void melody(int[][] notes, SoundEvent sound, float volume) {
        // Each delay counts from now, not from the previous note: {{0, 0}, {4, 7}} plays the base
        // pitch, then a fifth up 4 ticks later.
        for (int[] n : notes) queue(n[0], sound, semis(n[1]), volume);
    }

    public static void queue(int delay, SoundEvent sound, float pitch, float volume) {
        // The origin is captured now, so a note queued inside ringFrom or ringAt keeps it after
        // those methods reset the fields.
        QUEUE.add(new Note(clock + delay, sound, pitch, volume, from, spot));
    }

    /** Play a sound now from the current origin. */
    public static void play(SoundEvent sound, float pitch, float volume) {
        play(sound, pitch, volume, from, spot);
    }

    /**
     * Play a sound now: bound to the entity if given, else at the position if
     * given, else as a UI sound.
     */
    private static void play(SoundEvent sound, float pitch, float volume,
            @Nullable Entity at, @Nullable Vec3 where) {
        SoundInstance instance;
        if (at != null) {
            instance = new EntityBoundSoundInstance(sound, SoundSource.PLAYERS, volume, pitch, at,
                    at.m_9236_().m_213780_().m_188505_());
        } else if (where != null) {
            instance = new SimpleSoundInstance(sound, SoundSource.PLAYERS, volume, pitch,
                    RandomSource.m_216327_(), where.f_82479_, where.f_82480_, where.f_82481_);
        } else {
            // This factory takes pitch before volume, the reverse of the constructors above.
            instance = SimpleSoundInstance.m_119755_(sound, pitch, volume);
        }
        Minecraft.m_91087_().m_91106_().m_120367_(instance);
    }

    private Tones() {}
}
