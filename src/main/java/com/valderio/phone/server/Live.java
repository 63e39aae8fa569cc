package com.valderio.phone.server;

import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.LivePacket;
import com.valderio.phone.net.Net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Live location sharing sessions and the live-marker feed to watchers.
 *  Sessions live in memory only. They end explicitly, when their time runs
 *  out, or when the server state is reset. */
public final class Live {
    /**
     * The client sends an index into this array, and each value is in minutes. Index 0 gives 15 *
     * 60 = 900 seconds.
     */
    public static final int[] MINUTES = {15, 60};

    /**
     * msg is the id of the kind-6 marker message in chat. until is an epoch-millisecond deadline.
     */
    record Share(UUID owner, String chat, int msg, long until) {}

    private static final Map<UUID, Share> SHARES = new HashMap<>();
    /**
     * Maps viewer to owner, so a viewer follows one owner at a time and a later watch replaces the
     * earlier one.
     */
    private static final Map<UUID, UUID> WATCHING = new HashMap<>();
    /**
     * Only advances while some share exists, and reset puts it back to zero.
     */
    private static int clock;

    /** Start (or replace) a live share: posts the kind-6 marker message into the
     *  chat and opens a session the server ticks forward. */
    public static void start(ServerPlayer sender, String key, int choice) {
        if (!Messaging.allowed(sender)) {
            return;
        }
        if (!PhoneConfig.PLACES.get()) {
            PhoneService.notice(sender, "isaacphone.notice.no_places");
            return;
        }
        // An out-of-range choice is dropped silently, before the flood check and before anything
        // is posted.
        if (choice < 0 || choice >= MINUTES.length) {
            return;
        }
        if (Messaging.flooding(sender.m_20148_())) {
            PhoneService.notice(sender, "isaacphone.notice.slow");
            return;
        }
        PhoneData.Chat chat = Messaging.target(sender, key);
        if (chat == null) {
            return;
        }
        // Must run before the new post. Ending the old share freezes its marker and sends its
        // watchers the ended packet, so none of them carry over to the new marker.
        stopQuietly(sender.f_8924_, sender.m_20148_()); // one session at a time
        int seconds = MINUTES[choice] * 60;
        PhoneData.Msg marker = Messaging.post(sender.f_8924_, chat, sender.m_20148_(),
                                              PhoneData.Msg.LIVE, String.valueOf(seconds));
        // The deadline counts from the marker's own time. Choice 1 gives the marker time plus 3600
        // * 1000 = 3,600,000 ms.
        SHARES.put(sender.m_20148_(), new Share(sender.m_20148_(), chat.key,
                                                marker.id(), marker.time() + seconds * 1000L));
    }

    /** End the sender's live share from their side: the marker freezes to its
     *  real elapsed time. */
    public static void stop(ServerPlayer sender) {
        if (stopQuietly(sender.f_8924_, sender.m_20148_())) {
            PhoneService.notice(sender, "isaacphone.notice.live_stopped");
        }
    }

    private static boolean stopQuietly(MinecraftServer server, UUID owner) {
        Share share = SHARES.remove(owner);
        if (share == null) {
            return false;
        }
        PhoneData data = PhoneData.get(server);
        PhoneData.Chat chat = data.chatByKey(share.chat());
        // The chat or the marker may already be gone. The share is still released below either
        // way.
        PhoneData.Msg msg = chat == null ? null : chat.find(share.msg());
        if (msg != null) {
            // Clamped at zero so the marker never shows a negative duration. Stopping 125,400 ms
            // after posting writes "125".
            long elapsed = Math.max(0, (System.currentTimeMillis() - msg.time()) / 1000);
            PhoneData.Msg frozen = data.rewrite(chat, msg.id(), String.valueOf(elapsed));
            if (frozen != null) {
                Messaging.patch(server, chat, frozen, -1, null);
            }
        }
        // Runs whether or not the marker could be frozen, so watchers always hear that the session
        // ended.
        release(server, share);
        return true;
    }

    public static boolean sharing(UUID sender) {
        return SHARES.containsKey(sender);
    }

    /** The online player currently sharing live in this chat message.
     *  Null once the session has ended. */
    @Nullable
    public static ServerPlayer liveIn(MinecraftServer server, String chatKey, int msgId) {
        for (Share share : SHARES.values()) {
            if (share.chat().equals(chatKey) && share.msg() == msgId) {
                return server.m_6846_().m_11259_(share.owner());
            }
        }
        return null;
    }

    public static void watch(ServerPlayer viewer, String key, int msgId) {
        PhoneData data = PhoneData.get(viewer.f_8924_);
        PhoneData.Chat chat = data.resolve(viewer.m_20148_(), key);
        if (chat == null || !chat.members.contains(viewer.m_20148_())) {
            return;
        }
        for (Share share : SHARES.values()) {
            // An owner cannot watch their own share. That request falls through to the "over"
            // notice.
            if (share.chat().equals(chat.key) && share.msg() == msgId
                    && !share.owner().equals(viewer.m_20148_())) {
                WATCHING.put(viewer.m_20148_(), share.owner());
                send(viewer.f_8924_, viewer, share);
                return;
            }
        }
        // Already ended: say so rather than leaving the viewer on a dead map.
        PhoneService.notice(viewer, "isaacphone.notice.live_over");
    }

    public static void unwatch(ServerPlayer viewer) {
        WATCHING.remove(viewer.m_20148_());
    }

    /** The player being watched by this one. */
    @Nullable
    public static UUID watching(UUID viewer) {
        return WATCHING.get(viewer);
    }

    /** Every 20 ticks: expire timed shares and send each remaining watcher the
     *  owner's current position. */
    public static void tick(MinecraftServer server) {
        // The clock only counts while shares exist, so the 20-tick step restarts relative to the
        // first share.
        if (SHARES.isEmpty() || ++clock % 20 != 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Iterates over copies because entries are removed inside these loops.
        for (Share share : new ArrayList<>(SHARES.values())) {
            // Shares that run out are released without rewriting the marker, unlike an explicit
            // stop.
            if (share.until() <= now) {
                SHARES.remove(share.owner());
                release(server, share);
            }
        }
        for (Map.Entry<UUID, UUID> e : new ArrayList<>(WATCHING.entrySet())) {
            ServerPlayer viewer = server.m_6846_().m_11259_(e.getKey());
            Share share = SHARES.get(e.getValue());
            // Drops viewers who went offline and viewers whose owner's share has ended.
            if (viewer == null || share == null) {
                WATCHING.remove(e.getKey());
                continue;
            }
            send(server, viewer, share);
        }
    }

    private static void send(MinecraftServer server, ServerPlayer viewer, Share share) {
        ServerPlayer owner = server.m_6846_().m_11259_(share.owner());
        PhoneData data = PhoneData.get(server);
        PhoneData.Chat chat = data.chatByKey(share.chat());
        if (owner == null || chat == null) {
            return; // owner offline: nothing to send, the session stays
        }
        BlockPos pos = owner.m_20183_();
        // The thread string is worked out per viewer, so one share reaches each viewer under that
        // viewer's own key.
        String thread = key(data.thread(chat, viewer.m_20148_()), share.msg());
        Net.toPlayer(viewer, new LivePacket(thread, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                owner.m_9236_().m_46472_().m_135782_().toString(), false));
    }

    private static void release(MinecraftServer server, Share share) {
        PhoneData data = PhoneData.get(server);
        PhoneData.Chat chat = data.chatByKey(share.chat());
        for (Map.Entry<UUID, UUID> e : new ArrayList<>(WATCHING.entrySet())) {
            if (!e.getValue().equals(share.owner())) {
                continue;
            }
            WATCHING.remove(e.getKey());
            ServerPlayer viewer = server.m_6846_().m_11259_(e.getKey());
            if (viewer != null && chat != null) {
                // The true flag marks the end of the session. The zero coordinates and empty
                // dimension carry no position.
                Net.toPlayer(viewer, new LivePacket(
                        key(data.thread(chat, viewer.m_20148_()), share.msg()), 0, 0, 0, "", true));
            }
        }
    }

    /**
     * Thread "12" and message 7 give "12#7".
     */
    public static String key(String threadNumber, int msgId) {
        return threadNumber + "#" + msgId;
    }

    /** A player left the server: their watching ends; their own share is kept. */
    public static void forget(UUID player) {
        // The player's own share is kept, and tick still expires it on time.
        WATCHING.remove(player);
    }

    public static void reset() {
        SHARES.clear();
        WATCHING.clear();
        clock = 0;
    }

    private Live() {}
}
