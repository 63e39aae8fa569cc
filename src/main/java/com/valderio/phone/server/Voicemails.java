/*
 * Records a caller's voice frames in memory while they dial someone's voicemail, then stores them
 * as a Clips file plus a PhoneData record and pushes the new entry to the owner if online.
 * RECORDING holds one in-progress Recording per caller, filled by a Voice.tap callback, which
 * finish, tick, forget and reset each clear. The frame list is synchronized and is copied under
 * its lock before being stored. play and delete work on stored voicemails by owner and id, and
 * entry builds what the owner sees with the same number and name rules as a call.
 */
package com.valderio.phone.server;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.Numbers;
import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.SyncPacket;
import com.valderio.phone.net.VoicemailPacket;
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

/** Voicemails; the recording is {@link Clips}, this is who it's for, when it was left and who may hear it. */
public final class Voicemails {
    /**
     * An entry here is what recording(id) reports, and start adds one only after all its checks
     * pass.
     */
    private static final Map<UUID, Recording> RECORDING = new ConcurrentHashMap<>();

    private static final class Recording {
        final UUID target;          // who the voicemail is being left for
        final String number;        // what you dialled
        /**
         * Frame offsets and the length limit in tick both measure from this construction time.
         */
        final long started = System.currentTimeMillis();
        final List<Clips.Frame> frames = Collections.synchronizedList(new ArrayList<>());
        Recording(UUID target, String number) { this.target = target; this.number = number; }
    }

    public static boolean enabled() {
        return Voice.installed() && PhoneConfig.VOICEMAILS.get() > 0;
    }

    public static boolean recording(UUID id) {
        return RECORDING.containsKey(id);
    }

    /** Start "calling" a voicemail box. You're not connected to anyone; you're talking at an answering machine. */
    public static void start(ServerPlayer player, String raw) {
        UUID id = player.m_20148_();
        // Disabled or busy returns silently; the later failures each send a notice.
        if (!enabled() || Calls.busy(id)) return;
        if (PhoneService.lacksPhone(player)) { PhoneService.notice(player, "isaacphone.notice.no_phone"); return; }
        if (!Voice.hasVoice(id)) { PhoneService.notice(player, "isaacphone.notice.no_voice"); return; }

        String number = Numbers.clean(raw);
        PhoneData data = PhoneData.get(player.f_8924_);
        UUID target = data.owner(number);
        // Both an unknown number and the caller's own number get no_number.
        if (target == null || target.equals(id)) {
            PhoneService.notice(player, "isaacphone.notice.no_number");
            return;
        }
        data.join(player);

        Recording rec = new Recording(target, number);
        // 50 frames a second, plus one second of slack
        int limit = PhoneConfig.VOICEMAIL_SECONDS.get() * 50 + 50;
        RECORDING.put(id, rec);
        Voice.tap(id, opus -> {
            if (rec.frames.size() < limit) {
                // Each frame carries its offset in milliseconds from started.
                rec.frames.add(new Clips.Frame((int) (System.currentTimeMillis() - rec.started), opus));
            }
        });

        boolean dir = PhoneConfig.DIRECTORY.get();
        PhoneData.Profile me = data.profile(id);
        // The target's face is sent only when reveal allows it, and the name only when the
        // directory is on.
        UUID face = PhoneService.reveal(me, dir, number) ? target : null;
        Net.toPlayer(player, new CallPacket(Calls.State.RECORDING,
                number, dir ? data.nameOf(target) : null, face,
                0L, 0, 0, true, true, Calls.End.NONE, null, List.of(), null, -1, 0, null, 0));
    }

    /** End the recording; keep it, or throw it away. If there's nothing said, there's nothing to keep. */
    public static void finish(ServerPlayer player, boolean send) {
        UUID id = player.m_20148_();
        // Removing first means a second finish, or tick after this, finds nothing and stores
        // nothing twice.
        Recording rec = RECORDING.remove(id);
        if (rec == null) return;
        // Clearing the tap stops further frames being added.
        Voice.tap(id, null);

        List<Clips.Frame> frames;
        synchronized (rec.frames) { frames = new ArrayList<>(rec.frames); }
        // A recording with no frames counts as hung up even when send is true.
        boolean sent = send && !frames.isEmpty();
        if (sent) store(player.f_8924_, id, rec, frames);

        Net.toPlayer(player, CallPacket.ended(rec.number, sent ? Calls.End.SENT : Calls.End.HUNG_UP));
    }

    /** Called every tick. Recordings at the length limit are sent; those of players who are gone are dropped. */
    public static void tick(MinecraftServer server) {
        if (RECORDING.isEmpty()) return;
        // Example: 30 seconds gives 30000 ms; a recording started at 0 is finished on the first
        // tick at or after 30000.
        long limit = PhoneConfig.VOICEMAIL_SECONDS.get() * 1000L;
        long now = System.currentTimeMillis();
        // Iterates a copy because finish and remove change RECORDING during the loop.
        for (Map.Entry<UUID, Recording> entry : new ArrayList<>(RECORDING.entrySet())) {
            if (now - entry.getValue().started < limit) continue;
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // A player who is no longer online has their recording discarded rather than stored.
            if (player == null) {
                RECORDING.remove(entry.getKey());
                Voice.tap(entry.getKey(), null);
                continue;
            }
            finish(player, true);
        }
    }

    /**
     * Also stops any clip playing to this player.
     */
    public static void forget(UUID id) {
        if (RECORDING.remove(id) != null) Voice.tap(id, null);
        Clips.stop(id);
    }

    private static void store(MinecraftServer server, UUID from, Recording rec, List<Clips.Frame> frames) {
        PhoneData data = PhoneData.get(server);
        PhoneData.Profile me = data.profile(from);
        // A blocked caller stores nothing, yet finish still reports SENT to them.
        if (data.profile(rec.target).blocked.contains(me.number)) {
            // Silently dropped.
            return;
        }

        // The last frame's offset plus one 20 ms frame
        int millis = frames.get(frames.size() - 1).at() + 20;
        // Example: last frame at 4980 ms gives 5000 ms. A hidden caller is stored with an empty
        // number, and addVoicemail fills dropped with ids whose files are removed after the new
        // file is written.
        List<Integer> dropped = new ArrayList<>();
        PhoneData.Voicemail vm = data.addVoicemail(rec.target, from,
                me.hidden ? "" : me.number, millis, PhoneConfig.VOICEMAILS.get(), dropped);

        // On a failed write the record is removed and the dropped ids' files are left in place.
        try {
            Clips.write(file(server, rec.target, vm.id), frames);
        } catch (IOException e) {
            IsaacPhone.LOG.warn("Couldn't save a voicemail for {}", rec.target, e);
            data.removeVoicemail(rec.target, vm.id);
            return;
        }
        // Older files are deleted only after the new one is saved.
        for (int old : dropped) Clips.delete(file(server, rec.target, old));

        // Tell the owner right away if they're online.
        ServerPlayer target = server.m_6846_().m_11259_(rec.target);
        // Only an online owner gets the entry now.
        if (target != null) {
            Net.toPlayer(target, new VoicemailPacket(entry(data, data.profile(rec.target), vm)));
        }
    }

    /** The box as the owner reads it, with the same numbers and names rules as a call. */
    public static SyncPacket.Voicemail entry(PhoneData data, PhoneData.Profile viewer, PhoneData.Voicemail vm) {
        // An empty stored number means hidden. Otherwise the caller's current number is preferred,
        // falling back to the stored one when the current is empty.
        boolean dir = PhoneConfig.DIRECTORY.get();
        boolean hidden = vm.number.isEmpty();
        String now = hidden ? "" : data.numberOf(vm.from);
        String number = now.isEmpty() ? vm.number : now;
        UUID face = hidden || !PhoneService.reveal(viewer, dir, number) ? null : vm.from;
        return new SyncPacket.Voicemail(vm.id, number,
                hidden || !dir ? null : data.nameOf(vm.from), face,
                vm.time, vm.millis, vm.heard);
    }

    /** Plays one of the player's own voicemails to them and marks it heard. */
    public static void play(ServerPlayer player, int id) {
        UUID listener = player.m_20148_();
        // Any current playback stops first, even if the id turns out invalid.
        Clips.stop(listener);
        PhoneData data = PhoneData.get(player.f_8924_);
        // An id not in this listener's box does nothing.
        if (data.voicemail(listener, id) == null) return;

        List<Clips.Frame> frames;
        try {
            // An unreadable file sends a notice and leaves the voicemail unheard.
            frames = Clips.read(file(player.f_8924_, listener, id));
        } catch (IOException e) {
            PhoneService.notice(player, "isaacphone.notice.vm_missing");
            return;
        }
        // Marked heard only after the frames were read.
        data.heard(listener, id);
        Clips.play(listener, frames);
    }

    public static void delete(ServerPlayer player, int id) {
        UUID owner = player.m_20148_();
        // The file is deleted only when the record was actually removed.
        Clips.stop(owner);
        if (PhoneData.get(player.f_8924_).removeVoicemail(owner, id)) {
            Clips.delete(file(player.f_8924_, owner, id));
        }
    }

    /**
     * One file per voicemail, in a folder named by the owner's UUID, named by voicemail id.
     */
    private static Path file(MinecraftServer server, UUID owner, int id) {
        return server.m_129843_(LevelResource.f_78182_).resolve("data")
                .resolve("isaacphone_voicemail").resolve(owner.toString()).resolve(id + ".bin");
    }

    public static void reset() {
        Clips.reset();
        // Copies the keys because forget removes them while looping.
        for (UUID id : new ArrayList<>(RECORDING.keySet())) forget(id);
    }

    private Voicemails() {
    }
}
