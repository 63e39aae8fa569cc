package com.valderio.phone.server;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.NotePacket;
import com.valderio.phone.voice.Voice;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Voice notes: recording one and playing one back. {@link #start} taps a player's voice,
 * {@link #finish} takes the tap off and keeps the frames, and {@link #save} writes the clip
 * to disk and posts it into the thread as a message whose text is how long it runs, in
 * milliseconds.
 *
 * <p>One recording per player at a time, capped at the configured number of seconds.
 */
public final class Notes {
    /** Fewer frames than this and the note counts as too short to send. */
    private static final int SHORTEST = 10;

    /** Recordings in progress, by player. */
    private static final Map<UUID, Recording> RECORDING = new ConcurrentHashMap<>();

    /**
     * A recording in progress. Frames are appended by the voice tap and read by finish, so the
     * list is synchronized and timestamps are taken from started.
     */
    private static final class Recording {
        final String thread;
        final long started = System.currentTimeMillis();
        final List<Clips.Frame> frames = Collections.synchronizedList(new ArrayList<>());
        Recording(String thread) { this.thread = thread; }
    }

    /** Voice notes need the voice mod installed and a length limit above zero. */
    public static boolean enabled() {
        return Voice.installed() && PhoneConfig.NOTE_SECONDS.get() > 0;
    }

    /** Is this player recording right now? */
    public static boolean recording(UUID player) { return RECORDING.containsKey(player); }

    // --- Recording -----------------------------------------------------------------------------

    public static void start(ServerPlayer player, String threadKey) {
        UUID id = player.m_20148_();
        if (!enabled() || recording(id)) return;
        // Refuse up front rather than record and throw it away.
        if (Calls.busy(id)) { PhoneService.notice(player, "isaacphone.notice.in_call"); return; }
        if (!Messaging.allowed(player)) return;
        if (!Voice.hasVoice(id)) {
            PhoneService.notice(player, "isaacphone.notice.no_voice_note");
            return;
        }
        if (Messaging.target(player, threadKey) == null) return;

        // One frame is 20ms, so the limit in frames is the limit in seconds times 50, plus
        // one second of slack.
        Recording rec = new Recording(threadKey);
        // With a 60-second limit this is 60 * 50 + 50 = 3050 frames. Frames past the cap are
        // dropped silently, and the slack lets tick end the note on time before the cap starts
        // cutting audio.
        int limit = PhoneConfig.NOTE_SECONDS.get() * 50 + 50;
        RECORDING.put(id, rec);
        Voice.tap(id, opus -> {
            if (rec.frames.size() < limit) {
                // Each frame keeps its offset in milliseconds from the start, so a frame arriving
                // 1.5s in is stored at 1500.
                rec.frames.add(new Clips.Frame((int) (System.currentTimeMillis() - rec.started), opus));
            }
        });
        Net.toPlayer(player, new NotePacket(threadKey, true));
    }

    public static void finish(ServerPlayer player, boolean keep) {
        UUID id = player.m_20148_();
        // Removing first makes finish run once per recording. A second call, from tick and the
        // client together, finds nothing and returns.
        Recording rec = RECORDING.remove(id);
        if (rec == null) return;
        Voice.tap(id, null);
        Net.toPlayer(player, new NotePacket(rec.thread, false));
        if (!keep) return;

        List<Clips.Frame> frames;
        // Copy under the list's own lock so the snapshot is taken as a whole.
        synchronized (rec.frames) {
            frames = new ArrayList<>(rec.frames);
        }
        if (frames.size() < SHORTEST) {
            PhoneService.notice(player, "isaacphone.notice.note_short");
            return;
        }
        // A voice note counts as a message for flood control.
        if (Messaging.flooding(id)) {
            PhoneService.notice(player, "isaacphone.notice.slow");
            return;
        }
        PhoneData.Chat chat = Messaging.target(player, rec.thread);
        if (chat != null) save(player.f_8924_, chat, id, frames);
    }

    // --- Writing it down and playing it back ---------------------------------------------------

    /// The clip goes on disk and the message that points at it goes into the thread like
    /// any other message. Returns the message, or null when the clip couldn't be written.
    @Nullable
    public static PhoneData.Msg save(MinecraftServer server, PhoneData.Chat chat,
            UUID from, List<Clips.Frame> frames) {
        // Needs at least one frame, which finish guarantees with SHORTEST. The note runs to the
        // end of its last frame: a last frame at 4980 gives 5000.
        int millis = frames.get(frames.size() - 1).at() + 20;

        // The clip is named after the id the message is about to get, because play finds the file
        // by that message id.
        int id = chat.peekId();
        try {
            Clips.write(file(server, chat, id), frames);
        } catch (IOException e) {
            IsaacPhone.LOG.warn("Couldn't save a voice message in {}", chat.key, e);
            return null;
        }
        // Kind 1 marks a voice note, and play refuses any other kind.
        return Messaging.post(server, chat, from, PhoneData.Msg.VOICE, String.valueOf(millis));
    }

    public static void play(ServerPlayer player, String threadKey, String idText) {
        UUID id = player.m_20148_();
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Chat chat = data.resolve(id, threadKey);
        int msgId = PhoneService.id(idText);
        PhoneData.Msg msg = chat == null ? null : chat.find(msgId);
        // A chat the player can't resolve, an unknown id, a non-voice message, or one hidden from
        // this player all end quietly.
        if (msg == null || msg.kind() != PhoneData.Msg.VOICE || !chat.sees(id, msg)) return;

        List<Clips.Frame> frames;
        try {
            frames = Clips.read(file(player.f_8924_, chat, msgId));
        } catch (IOException e) {
            PhoneService.notice(player, "isaacphone.notice.note_missing");
            return;
        }
        Clips.play(id, frames);
    }

    // --- Housekeeping --------------------------------------------------------------------------

    /** A recording that runs past the limit is finished and sent. */
    public static void tick(MinecraftServer server) {
        if (RECORDING.isEmpty()) return;
        // The time limit has no slack. At 60 seconds a note is finished once 60000ms have passed.
        long limit = PhoneConfig.NOTE_SECONDS.get() * 1000L;
        long now = System.currentTimeMillis();
        // Works on a copy because finish and remove take entries out during the loop.
        for (var entry : new ArrayList<>(RECORDING.entrySet())) {
            if (now - entry.getValue().started < limit) continue;
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player != null) { finish(player, true); continue; }
            // They've logged out: drop the recording and the tap.
            RECORDING.remove(entry.getKey());
            Voice.tap(entry.getKey(), null);
        }
    }

    /** Drops a player's recording, if any, and takes the tap off. */
    public static void forget(UUID player) {
        if (RECORDING.remove(player) != null) Voice.tap(player, null);
    }

    // --- Disk ----------------------------------------------------------------------------------

    static void delete(MinecraftServer server, PhoneData.Chat chat, int msgId) {
        Clips.delete(file(server, chat, msgId));
    }

    static void deleteAll(MinecraftServer server, PhoneData.Chat chat) {
        Clips.deleteAll(folder(server, chat));
    }

    private static Path folder(MinecraftServer server, PhoneData.Chat chat) {
        return server.m_129843_(LevelResource.f_78182_).resolve("data").resolve("isaacphone_notes")
                .resolve(chat.folder());
    }

    /** One file per message, in its chat's folder. */
    public static Path file(MinecraftServer server, PhoneData.Chat chat, int msgId) {
        return folder(server, chat).resolve(msgId + ".bin");
    }

    /** Drops every recording in progress. */
    public static void reset() {
        for (UUID id : new ArrayList<>(RECORDING.keySet())) forget(id);
    }

    private Notes() {}
}
