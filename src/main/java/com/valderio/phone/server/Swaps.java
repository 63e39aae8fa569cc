/*
 * Pairs up players' numbers when both bump each other within WINDOW milliseconds, using the
 * in-memory ASKED map of who asked whom and when. A bump first passes the phone, block and
 * already-contacts checks. It then either completes a pending request from the other player,
 * adding each as the other's contact with cheers, or records its own request, rate-limited by
 * REPEAT, and notifies both sides. Requests are never expired here; old ones stay until
 * overwritten, forget or reset.
 */
package com.valderio.phone.server;

import com.valderio.phone.data.PhoneData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Number swapping: bump a player, they get a 30-second window to do the same back. */
public final class Swaps {
    /** How long the invitation stays live. */
    public static final long WINDOW = 30_000L;
    /** Minimum gap between repeated requests to the same player. */
    private static final long REPEAT = 3_000L;

    /** {@code asker -> (asked -> when)} */
    private static final Map<UUID, Map<UUID, Long>> ASKED = new HashMap<>();

    /**
     * Checks run in a fixed order: self-bump or no phone on the bumper ends silently, then the
     * target without a phone, then blocks, then existing contacts, and only then the pending
     * request.
     */
    public static void bump(ServerPlayer from, ServerPlayer to) {
        if (from == to || PhoneService.lacksPhone(from)) return;
        PhoneData data = PhoneData.get(from.f_8924_);
        PhoneData.Profile fromProfile = data.join(from), toProfile = data.join(to);
        String fromName = from.m_36316_().getName(), toName = to.m_36316_().getName();

        if (PhoneService.lacksPhone(to)) {
            PhoneService.notice(from, "isaacphone.notice.swap_no_phone", toName);
            return;
        }
        // A block in either direction gives the same failure notice.
        if (fromProfile.blocked.contains(toProfile.number) || toProfile.blocked.contains(fromProfile.number)) {
            PhoneService.notice(from, "isaacphone.notice.swap_failed", toName);
            return;
        }
        // Only a mutual listing stops here; a one-sided contact still swaps, and addContact is
        // called for both sides.
        if (fromProfile.contacts.containsKey(toProfile.number)
                && toProfile.contacts.containsKey(fromProfile.number)) {
            PhoneService.notice(from, "isaacphone.notice.swap_already", toName);
            return;
        }

        long now = System.currentTimeMillis();
        // Looks up the reverse request, whether to asked from. Example: A bumps B at 0 ms, storing
        // ASKED[A][B]=0; B bumps A at 20000 ms, and 20000 <= 30000, so they swap.
        Map<UUID, Long> theirs = ASKED.get(to.m_20148_());
        Long asked = theirs == null ? null : theirs.get(from.m_20148_());
        if (asked != null && now - asked <= WINDOW) {
            // The request is consumed, so a further bump starts a new request rather than swapping
            // again.
            theirs.remove(from.m_20148_());
            PhoneService.addContact(from, toProfile.number, toName);
            PhoneService.addContact(to, fromProfile.number, fromName);
            PhoneService.notice(from, "isaacphone.notice.swapped", toName);
            PhoneService.notice(to, "isaacphone.notice.swapped", fromName);
            cheer(from); cheer(to);
            return;
        }

        // Rate limit: a repeat request under 3000 ms after the last returns with no notice;
        // otherwise the time is overwritten, restarting the 30-second window.
        Map<UUID, Long> mine = ASKED.computeIfAbsent(from.m_20148_(), k -> new HashMap<>());
        Long last = mine.get(to.m_20148_());
        if (last != null && now - last < REPEAT) return;
        mine.put(to.m_20148_(), now);

        PhoneService.notice(from, "isaacphone.notice.swap_asked", toName);
        PhoneService.notice(to, "isaacphone.notice.swap_request", fromName);
        to.m_6330_(SoundEvents.f_12216_.m_203334_(), SoundSource.PLAYERS, 0.6f, 1.5f);
    }

    /** Did {@code from} ask {@code to} within the window? */
    public static boolean asked(UUID from, UUID to) {
        // False when from has no map, no entry for to, or the entry is older than WINDOW.
        Map<UUID, Long> mine = ASKED.get(from);
        Long at = mine == null ? null : mine.get(to);
        return at != null && System.currentTimeMillis() - at <= WINDOW;
    }

    /**
     * Plays a sound at the player's position and sends particles 2.1 blocks above them to every
     * other player in that level, skipping the player themselves.
     */
    private static void cheer(ServerPlayer player) {
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 1f, 1.3f);
        for (ServerPlayer viewer : player.m_284548_().m_6907_()) {
            if (viewer == player) continue;
            player.m_284548_().m_8624_(viewer, ParticleTypes.f_123748_,
                    false, player.m_20185_(), player.m_20186_() + 2.1, player.m_20189_(), 6, 0.3, 0.2, 0.3, 0.0);
        }
    }

    /**
     * Drops only the requests this player made; entries where others asked this player remain.
     */
    public static void forget(UUID id) {
        ASKED.remove(id);
    }

    public static void reset() {
        ASKED.clear();
    }

    private Swaps() {
    }
}
