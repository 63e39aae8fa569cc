package com.valderio.phone.server;

import com.valderio.phone.net.CuePacket;
import com.valderio.phone.net.Net;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Relays who is holding a camera out and how, and when someone set the
 * shutter off, to the players around them.
 */
public final class Cameras {

    /** {@link #pose} values. */
    public static final int OFF = 0;
    /**
     * Poses run from OFF to VIDEO with no gaps, and pose() rejects anything outside that range.
     */
    public static final int AIM = 1;
    public static final int SELFIE = 2;
    public static final int VIDEO = 3;
    /** Not poses: one-off cues. */
    public static final int SHUTTER = 8;
    public static final int FLASH = 9;
    public static final int REACT = 16;

    /**
     * Compared against squared distance, so 24 blocks means 576.
     */
    private static final double RANGE = 24.0;
    private static final long SHUTTER_GAP = 250L;

    private static final Map<UUID, Integer> POSES = new HashMap<>();
    private static final Map<UUID, Long> SHOTS = new HashMap<>();

    public static void pose(ServerPlayer player, int pose) {
        if (pose < OFF || pose > VIDEO) return;
        UUID id = player.m_20148_();
        // OFF is never stored. The entry is removed, so POSES only holds raised cameras.
        Integer old = pose == OFF ? POSES.remove(id) : POSES.put(id, pose);
        // No change means no packet, as with OFF when nothing was stored or the same pose sent
        // twice.
        if (old == null ? pose == OFF : old == pose) return;
        Net.toTrackers(player, new CuePacket(player.m_19879_(), pose));
    }

    /**
     * A shutter click or a flash pop for the players nearby, at most one per
     * {@link #SHUTTER_GAP} milliseconds.
     */
    public static void shutter(ServerPlayer player, boolean flash) {
        long now = System.currentTimeMillis();
        Long last = SHOTS.get(player.m_20148_());
        // A dropped click doesn't move the timestamp, so the gap counts from the last click
        // actually sent.
        if (last != null && now - last < SHUTTER_GAP) return;
        SHOTS.put(player.m_20148_(), now);

        near(player, new CuePacket(player.m_19879_(), flash ? FLASH : SHUTTER), false);
    }

    /** Sends the cue to players within {@link #RANGE}; {@code self} decides whether the player gets it too. */
    static void near(ServerPlayer player, CuePacket cue, boolean self) {
        for (ServerPlayer other : player.m_284548_().m_6907_()) {
            if (!self && other == player) continue;
            if (other.m_20280_(player) <= RANGE * RANGE) Net.toPlayer(other, cue);
        }
    }

    /** A player who starts tracking someone never saw them raise the camera. */
    public static void tracking(ServerPlayer watcher, Entity target) {
        // OFF is never stored, so only active poses get replayed to a new watcher.
        Integer pose = POSES.get(target.m_20148_());
        if (pose != null) Net.toPlayer(watcher, new CuePacket(target.m_19879_(), pose));
    }

    public static void forget(UUID player) {
        // Both maps are static and are emptied only here and in reset().
        POSES.remove(player);
        SHOTS.remove(player);
    }

    public static void reset() {
        POSES.clear();
        SHOTS.clear();
    }

    private Cameras() {}
}
