package com.valderio.phone.voice;

import com.valderio.phone.PhoneConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side routing of voice between the members of phone lines, and the
 * hooks to the audio backends that deliver it.
 */
public final class Voice {

    public static final int CALL = 1;
    public static final int AROUND = 2;
    public static final int CLIP = 3;
    public static final int STEPS = 20;
    private static final long TALK_MS = 350L;
    private static final double CLEAR = 0.7;

    /**
     * Each line member mapped to the immutable set of everyone on its line,
     * itself included. All members of one line share the same set.
     */
    private static final Map<UUID, Set<UUID>> GROUP = new ConcurrentHashMap<>();

    /**
     * Per-member line flags, set from the {@link Line} passed to {@link #link}.
     */
    private static final Set<UUID> MUTED = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> ROOM = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> LOUD = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> DEAF = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, Long> SPOKE = new ConcurrentHashMap<>();
    private static final Map<UUID, ServerPlayer> PLAYERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Consumer<byte[]>> TAPS = new ConcurrentHashMap<>();
    private static final List<Backend> BACKENDS = new CopyOnWriteArrayList<>();

    @Nullable
    private static volatile MinecraftServer server;

    private Voice() {}

    /**
     * An audio backend that delivers voice packets to listeners.
     */
    public interface Backend {

        /** Whether this backend can reach this listener. */
        boolean ready(UUID listener);

        /** Forget anything held for this player. */
        void drop(UUID player);

        /**
         * Play one packet for this listener. Returns whether the backend took
         * it.
         */
        boolean play(UUID listener, byte[] opus, long sequence);

        /** Stop the given sequence for this listener. */
        void stop(UUID listener, long sequence);

        /** How audible the speaker is to the listener, in [0,1]; a linear fade by default. */
        default double heard(ServerPlayer speaker, ServerPlayer listener, double reach) {
            // Threshold 0 means full gain only at zero, falling linearly to 0 at the reach.
            return fade(speaker, listener, reach, 0.0);
        }

        /** Whether the two are already in the same voice group of this backend. */
        default boolean grouped(ServerPlayer speaker, ServerPlayer listener) {
            return false;
        }

        /**
         * The id this listener's client knows the speaker by; the player id
         * by default.
         */
        default UUID key(UUID speaker) {
            return speaker;
        }

        /**
         * Reach used for a speaker that has reported none.
         */
        default double reach() {
            return 16.0;
        }
    }

    /**
     * Set the running server, used to look up players not tracked on a line.
     */
    public static void server(@Nullable MinecraftServer running) {
        server = running;
    }

    /** Register an audio backend. */
    public static void backend(Backend backend) {
        BACKENDS.add(backend);
    }

    /** Unregister an audio backend. */
    public static void remove(Backend backend) {
        BACKENDS.remove(backend);
    }

    /**
     * Whether any backend is registered or a supported voice mod is loaded.
     */
    public static boolean installed() {
        // This can be true with no backend registered, while hasVoice() consults registered
        // backends only.
        return !BACKENDS.isEmpty()
                || ModList.get().isLoaded("plasmovoice")
                || ModList.get().isLoaded("voicechat");
    }

    /** Whether any backend can reach this player. */
    public static boolean hasVoice(UUID id) {
        for (Backend backend : BACKENDS) {
            if (backend.ready(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wire up a complete line: every member points at one shared set of the
     * members and takes its flags from {@code line}.
     */
    public static void link(Collection<ServerPlayer> legs, Line line) {
        Set<UUID> group = new HashSet<>();
        for (ServerPlayer p : legs) {
            group.add(p.m_20148_());
        }
        // One immutable copy is shared by all members and returned as is by callOf(), so no caller
        // can change a line. Duplicate legs collapse into one entry.
        Set<UUID> frozen = Set.copyOf(group);
        for (ServerPlayer p : legs) {
            UUID id = p.m_20148_();
            // The drop below compares set contents, not identity. Relinking the same members keeps
            // what the backends hold for them.
            Set<UUID> before = GROUP.put(id, frozen);
            PLAYERS.put(id, p);
            // Every flag is set or cleared, so flags left over from a member's previous line do
            // not carry over.
            flag(MUTED, id, line.muted().contains(id));
            flag(ROOM, id, line.room().contains(id));
            flag(LOUD, id, line.loud().contains(id));
            flag(DEAF, id, line.deaf().contains(id));
            // The member's line changed, so the backends forget what they held for it.
            if (before != null && !before.equals(frozen)) {
                drop(id);
            }
        }
        // Muted ids stop reporting as talking at once. They are dropped even if they were not
        // among the legs or were already dropped above.
        for (UUID id : line.muted()) {
            SPOKE.remove(id);
            drop(id);
        }
    }

    private static void flag(Set<UUID> set, UUID id, boolean on) {
        if (on) {
            set.add(id);
        } else {
            set.remove(id);
        }
    }

    /**
     * Remove a player from the graph.
     */
    public static void unlink(UUID id) {
        GROUP.remove(id);
        MUTED.remove(id);
        ROOM.remove(id);
        LOUD.remove(id);
        DEAF.remove(id);
        SPOKE.remove(id);
        PLAYERS.remove(id);
        GAINS.remove(id);
        REACH.remove(id);
        drop(id);
    }

    /** Drop all state. */
    public static void reset() {
        // Backends are told to drop before GROUP is cleared, since its keys are the only list of
        // members. Backends and the server stay registered.
        for (UUID id : GROUP.keySet()) {
            drop(id);
        }
        GROUP.clear();
        MUTED.clear();
        ROOM.clear();
        LOUD.clear();
        DEAF.clear();
        SPOKE.clear();
        PLAYERS.clear();
        TAPS.clear();
        GAINS.clear();
        REACH.clear();
    }

    /**
     * Linear attenuation of a speaker at a listener's distance.
     *
     * @param speaker   the speaking player
     * @param listener  the listening player
     * @param radius    the distance at which the gain reaches zero
     * @param threshold the fraction of the radius heard at full gain
     * @return attenuation factor in [0,1]; 0 means silent, also across levels
     */
    public static double fade(ServerPlayer speaker, ServerPlayer listener, double radius, double threshold) {
        if (radius <= 0 || speaker.m_9236_() != listener.m_9236_()) {
            return 0;
        }
        // With radius 16 and threshold 0, a value of 8 gives 0.5 and one of 16 or more gives 0.
        // With threshold 0.5, a value of 4 gives 1.5, which is clamped to 1.
        double distance = speaker.m_20270_(listener) / radius;
        return Math.max(0, Math.min(1, (1 - distance) / (1 - threshold)));
    }

    /** The first backend that can reach this listener, if any. */
    @Nullable
    private static Backend backendOf(UUID listener) {
        for (Backend backend : BACKENDS) {
            if (backend.ready(listener)) {
                return backend;
            }
        }
        return null;
    }

    /**
     * The gain the line puts on the speaker for this listener: 0 when the
     * listener's backend already groups the two, 1 otherwise.
     */
    static float measure(UUID speaker, UUID listener) {
        ServerPlayer a = player(speaker);
        ServerPlayer b = player(listener);
        Backend backend = backendOf(listener);
        if (a == null || b == null || backend == null) {
            // With an unknown player or no ready backend, the line carries the voice at full gain.
            return 1f;
        }
        return backend.grouped(a, b) ? 0f : 1f;
    }

    /**
     * Whether the listener's backend hears the speaker clearly without the
     * phone, at the speaker's last reported reach.
     */
    public static boolean close(UUID speaker, UUID listener) {
        ServerPlayer a = player(speaker);
        ServerPlayer b = player(listener);
        Backend backend = backendOf(listener);
        if (a == null || b == null || backend == null) {
            return false;
        }
        double reach = REACH.getOrDefault(speaker, backend.reach());
        // With the default fade and reach 16, the result is at least 0.7 only up to 4.8.
        return backend.heard(a, b, reach) >= CLEAR;
    }

    /**
     * Current gains: listener, speaker, gain. Rebuilt each tick and updated
     * whenever a gain is measured while routing.
     */
    private static final Map<UUID, Map<UUID, Float>> GAINS = new ConcurrentHashMap<>();

    /**
     * The reach each speaker last reported when routed.
     */
    private static final Map<UUID, Double> REACH = new ConcurrentHashMap<>();

    /** Measure the gain and record it. */
    public static float gain(UUID speaker, UUID listener) {
        float now = measure(speaker, listener);
        // Routing updates the table between ticks, so keyed() sees the latest value.
        GAINS.computeIfAbsent(listener, k -> new ConcurrentHashMap<>()).put(speaker, now);
        return now;
    }

    /** Whether the listener already hears the speaker through its backend. */
    public static boolean hears(UUID speaker, UUID listener) {
        return measure(speaker, listener) <= 0.0F;
    }

    /** This listener's gains, keyed by the ids its backend uses for speakers. */
    public static Map<UUID, Float> keyed(UUID listener) {
        Map<UUID, Float> row = GAINS.get(listener);
        Backend backend = backendOf(listener);
        if (row == null || backend == null) {
            return Map.of();
        }
        Map<UUID, Float> out = new HashMap<>();
        // If the backend maps two speakers to the same key, only one of their gains is kept.
        row.forEach((speaker, level) -> out.put(backend.key(speaker), level));
        return out;
    }

    /**
     * Rebuild the gain table from the current lines and from the players
     * near room phones.
     */
    public static void tick() {
        // The table is built aside and then swapped in row by row, so readers never see a
        // half-built row.
        Map<UUID, Map<UUID, Float>> fresh = new HashMap<>();
        GROUP.forEach((listener, legs) -> {
            Map<UUID, Float> row = fresh.computeIfAbsent(listener, k -> new HashMap<>());
            for (UUID speaker : legs) {
                if (!speaker.equals(listener)) {
                    row.put(speaker, measure(speaker, listener));
                }
            }
        });
        // Players near an unmuted room phone are heard by the rest of its line.
        double range = PhoneConfig.ROOM_RANGE.get();
        for (UUID phone : ROOM) {
            ServerPlayer holder = PLAYERS.get(phone);
            Set<UUID> legs = GROUP.get(phone);
            if (holder == null || legs == null || MUTED.contains(phone)) {
                continue;
            }
            for (ServerPlayer nearby : holder.m_284548_().m_6907_()) {
                if (nearby == holder || nearby.m_20280_(holder) > range * range) {
                    continue;
                }
                UUID speaker = nearby.m_20148_();
                for (UUID listener : legs) {
                    if (listener.equals(phone) || listener.equals(speaker)) {
                        continue;
                    }
                    Map<UUID, Float> row = fresh.computeIfAbsent(listener, k -> new HashMap<>());
                    // Keep an entry that is already there.
                    row.putIfAbsent(speaker, measure(speaker, listener));
                }
            }
        }
        // Forget speakers and listeners that no longer appear.
        Set<UUID> speakers = new HashSet<>();
        fresh.values().forEach(row -> speakers.addAll(row.keySet()));
        // A reach survives only while its speaker appears in some row.
        REACH.keySet().retainAll(speakers);
        // Listeners that dropped out of every line or room range lose their row.
        GAINS.keySet().retainAll(fresh.keySet());
        fresh.forEach((listener, row) -> GAINS.put(listener, new ConcurrentHashMap<>(row)));
    }

    /**
     * Who hears this speaker. A speaker on a line reaches the other members;
     * one that is not is carried by the unmuted room phones in range.
     * Members on loudspeaker are also added to the around set.
     */
    public static Route route(UUID speaker, double reach) {
        Set<UUID> direct = new HashSet<>();
        Set<UUID> around = new HashSet<>();
        Set<UUID> group = GROUP.get(speaker);
        // A speaker on a line is routed through its line only and returns here, even if it also
        // stands near a room phone.
        if (group != null) {
            REACH.put(speaker, reach);
            if (MUTED.contains(speaker)) {
                return new Route(direct, around);
            }
            SPOKE.put(speaker, System.currentTimeMillis());
            spread(speaker, speaker, group, direct, around);
            return new Route(direct, around);
        }
        // Not on a line: only room phones near the speaker can carry them.
        if (ROOM.isEmpty()) {
            return new Route(direct, around);
        }
        ServerPlayer source = player(speaker);
        if (source == null) {
            return new Route(direct, around);
        }
        double range = PhoneConfig.ROOM_RANGE.get();
        for (UUID phone : ROOM) {
            ServerPlayer holder = PLAYERS.get(phone);
            Set<UUID> legs = GROUP.get(phone);
            if (holder == null || legs == null || MUTED.contains(phone)
                    || holder.m_9236_() != source.m_9236_()
                    || holder.m_20280_(source) > range * range) {
                continue;
            }
            REACH.put(speaker, reach);
            // The talking time is stamped on the phone holder, not the speaker, so talking()
            // reports the phone's line as active. Several phones in range add to the same sets, so
            // each listener appears once.
            SPOKE.put(phone, System.currentTimeMillis());
            spread(speaker, phone, legs, direct, around);
        }
        return new Route(direct, around);
    }

    private static void spread(UUID speaker, UUID from, Set<UUID> legs, Set<UUID> direct, Set<UUID> around) {
        for (UUID listener : legs) {
            // Skips the phone holder when routing through a room phone, and skips the speaker if
            // it is also a member of that line.
            if (listener.equals(from) || listener.equals(speaker)) {
                continue;
            }
            // The deaf check comes first, so no gain is ever recorded for a deafened listener. A
            // gain of 0 means the listener's backend already groups the two, so the line skips
            // that listener.
            if (DEAF.contains(listener) || gain(speaker, listener) <= 0.0F) {
                continue;
            }
            direct.add(listener);
            // Every entry of the around set is also in the direct set.
            if (LOUD.contains(listener)) {
                around.add(listener);
            }
        }
    }

    /**
     * The members of a line that are muted, hold a room phone, are on
     * loudspeaker, or are deafened.
     */
    public record Line(Set<UUID> muted, Set<UUID> room, Set<UUID> loud, Set<UUID> deaf) {}

    /** Who hears this speaker, and which of them also hear it around them. */
    public record Route(Set<UUID> direct, Set<UUID> around) {
        public boolean isEmpty() {
            return direct.isEmpty() && around.isEmpty();
        }
    }

    /** Whether this player spoke within the last {@link #TALK_MS} milliseconds. */
    public static boolean talking(UUID id, long now) {
        Long at = SPOKE.get(id);
        // If a player spoke at 1000, the result is true at 1349 and false at 1350.
        return at != null && now - at < TALK_MS;
    }

    /**
     * Everyone on this player's line, itself included. Empty if it is on
     * none.
     */
    public static Set<UUID> callOf(UUID id) {
        Set<UUID> group = GROUP.get(id);
        return group == null ? Set.of() : group;
    }

    /**
     * Set the sink that receives this speaker's packets, or clear it with
     * {@code null}. At most one tap per speaker.
     */
    public static void tap(UUID speaker, @Nullable Consumer<byte[]> sink) {
        if (sink == null) {
            TAPS.remove(speaker);
        } else {
            TAPS.put(speaker, sink);
        }
    }

    /** Pass a packet from this speaker to its tap, if any. */
    public static void heard(UUID speaker, byte[] opus) {
        Consumer<byte[]> sink = TAPS.get(speaker);
        if (sink != null) {
            sink.accept(opus);
        }
    }

    /**
     * Deliver one voice packet through the first backend that can reach the
     * listener. Returns what that backend returns, or {@code false} if none
     * can.
     */
    public static boolean play(UUID listener, byte[] opus, long sequence) {
        for (Backend backend : BACKENDS) {
            if (backend.ready(listener)) {
                // Only the first ready backend is tried. Its false is returned as is, with no
                // fallback to later backends.
                return backend.play(listener, opus, sequence);
            }
        }
        return false;
    }

    /**
     * Stop a sequence for this listener in every backend.
     */
    public static void stop(UUID listener, long sequence) {
        // play() does not record which backend took a sequence, so every backend is told to stop.
        for (Backend backend : BACKENDS) {
            backend.stop(listener, sequence);
        }
    }

    /**
     * Forget a player in every backend, not just the one that reaches it.
     */
    private static void drop(UUID id) {
        for (Backend backend : BACKENDS) {
            backend.drop(id);
        }
    }

    /** The tracked player, else the one online on the running server. */
    @Nullable
    static ServerPlayer player(UUID id) {
        ServerPlayer tracked = PLAYERS.get(id);
        if (tracked != null) {
            return tracked;
        }
        // The volatile field is read once, so the null check and the lookup use the same server.
        MinecraftServer running = server;
        return running == null ? null : running.m_6846_().m_11259_(id);
    }
}
