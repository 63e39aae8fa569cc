/*
 * Keeps every call in one static map from each member or invitee to their Call, and drives it from
 * dialing to its end. A dial takes a direct, service or group path. Each path builds a Call with
 * the caller's Leg plus Invites and registers everyone in CALLS. It then calls refresh to rebuild
 * the voice line and send to push a CallPacket to each participant. answer, decline, hangUp, leave
 * and add change legs and invites; cancel removes an invite, drop removes a leg, and settle
 * decides whether a call that is not yet live survives. tick expires invites by counting ticks,
 * sends talking and line updates every second tick, and checks presence every tenth; reset clears
 * all state.
 */
package com.valderio.phone.server;

import com.valderio.phone.Numbers;
import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.CallEventPacket;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.net.LinePacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.NoticePacket;
import com.valderio.phone.net.RingPacket;
import com.valderio.phone.net.TalkPacket;
import com.valderio.phone.voice.Voice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The live call sessions. A call holds any number of legs (people in it) and
 * pending invites (people it is ringing). Everyone keeps their own microphone and
 * output mode, and the shared voice line is rebuilt from every leg as members
 * come and go.
 */
public final class Calls {

    /**
     * Microphone modes stored in Leg.mic. mic(player, mode) accepts only MIC_PHONE to MIC_ROOM,
     * and refresh turns MUTED into the line's muted set and ROOM into its room set.
     */
    public static final int MIC_PHONE = 0;
    public static final int MIC_MUTED = 1;
    public static final int MIC_ROOM = 2;
    /**
     * Output modes stored in Leg.out. output(player, mode) accepts only OUT_EAR to OUT_LOUD, and
     * refresh turns LOUD into the loud set and OFF into the deaf set.
     */
    public static final int OUT_EAR = 0;
    public static final int OUT_OFF = 1;
    public static final int OUT_LOUD = 2;

    public enum State { IDLE, OUTGOING, INCOMING, LIVE, ENDED, RECORDING }

    /**
     * Reasons carried by CallPacket.ended. Passing NONE to cancel or drop means that player is
     * sent no packet at all.
     */
    public enum End {
        NONE, HUNG_UP, DECLINED, NO_ANSWER, MISSED, BUSY,
        UNREACHABLE, NO_NUMBER, SELF, NO_PHONE, LOST, NO_SERVICE, TAKEN, SENT, LEFT_BEHIND
    }

    /**
     * In blocks; ringing compares against its square, 16 × 16 = 256, so no square root is taken.
     */
    private static final double RING_RANGE = 16.0;

    /** One call. {@code target} is the other party for a direct call, null
     *  otherwise. Everyone's own display number is carried on their leg. */
    static final class Call {
        final UUID owner;
        final String ownerNumber;
        final boolean ownerHidden;
        /**
         * What the owner dialed: a cleaned number, a service number or a group thread. shownNumber
         * shows it back to the owner and record logs it for them.
         */
        final String dialed;
        @Nullable final UUID target;           // direct: the other party
        @Nullable final Services.Service service; // a service line, else a player call
        /**
         * Not final because dial and dialService set it after construction; add refuses new
         * invites while this or service is set.
         */
        @Nullable Services.Service via;         // the service the owner calls as
        /**
         * Insertion order is kept so packetFor's first other member is the earliest leg, and send
         * lists legs before invites.
         */
        final Map<UUID, Leg> legs = new LinkedHashMap<>();
        final Map<UUID, Invite> invites = new LinkedHashMap<>();
        /**
         * Set only by dialGroup; ongoing finds a group's running call by matching this.
         */
        @Nullable String thread;
        @Nullable String title;
        /**
         * Turned true by the first answer or rejoin and never turned back; started records that
         * moment and drives the elapsed time in packetFor.
         */
        boolean live;
        long started;
        /**
         * Last talking mask sent by talk, so an unchanged mask is not sent again; it also rides in
         * every CallPacket.
         */
        int talking;

        Call(UUID owner, String ownerNumber, boolean ownerHidden, String dialed,
                @Nullable UUID target, @Nullable Services.Service service) {
            this.owner = owner;
            this.ownerNumber = ownerNumber;
            this.ownerHidden = ownerHidden;
            this.dialed = dialed;
            this.target = target;
            this.service = service;
        }
    }

    static final class Leg {
        final UUID id;
        final String number;
        final boolean hidden;
        @Nullable final Services.Service via;   // a service persona, when calling as one
        final int slot;                         // bit in the talking mask, stable all call
        long joined;                            // 0 until connected
        int mic;
        int out;
        boolean voice;
        /**
         * Last near mask sent to this member by lines, compared so that a packet goes out only on
         * change.
         */
        int near;
        int video;
        int pose = -1;
        long frameAt;
        long backdropAt;
        long reactAt;
        final Map<UUID, Float> levels = new HashMap<>(); // last line levels sent to this member

        Leg(Call call, UUID id, String number, boolean hidden) {
            this(call, id, number, hidden, null);
        }

        /**
         * The slot is taken before the caller puts this leg into call.legs, so free does not count
         * the new leg itself.
         */
        Leg(Call call, UUID id, String number, boolean hidden, @Nullable Services.Service via) {
            this.id = id;
            this.number = number;
            this.hidden = hidden;
            this.via = via;
            this.slot = free(call);
            this.voice = Voice.hasVoice(id);
        }

        /**
         * Picks the lowest bit no current leg holds. Example: legs in slots 0 and 2 give taken =
         * 0b101, so slot 1 is returned. If bits 0 to 30 are all held it returns 31.
         */
        private static int free(Call call) {
            int taken = 0;
            for (Leg leg : call.legs.values()) taken |= 1 << leg.slot;
            for (int bit = 0; bit < 31; bit++) {
                if ((taken & (1 << bit)) == 0) return bit;
            }
            return 31;
        }
    }

    /** An outstanding invite: who to, who invited them, and how long before it lapses. */
    static final class Invite {
        final UUID id;
        final UUID by;
        final String byNumber;
        final boolean byHidden;
        /**
         * Server ticks since the invite went out, raised in tick; reaching RING_SECONDS × 20
         * expires the invite as missed.
         */
        int ticks;
        // ticks value at the last ring, so ringing is passed on at most once a second
        int rang = -100;
        Invite(UUID id, UUID by, String byNumber, boolean byHidden) {
            this.id = id;
            this.by = by;
            this.byNumber = byNumber;
            this.byHidden = byHidden;
        }
    }

    /** Each player in or invited to a call, to that call. */
    private static final Map<UUID, Call> CALLS = new HashMap<>();

    /**
     * Counts ticks only while some call exists, because tick returns before raising it when CALLS
     * is empty; it gates the every-2nd and every-10th tick work.
     */
    private static int clock;

    private Calls() {}

    /**
     * Invites are checked before live, so someone still ringing in an already live call reads
     * INCOMING. Someone in no call reads RECORDING only while a voicemail is being recorded.
     */
    public static State stateOf(UUID player) {
        Call call = CALLS.get(player);
        if (call == null) return Voicemails.recording(player) ? State.RECORDING : State.IDLE;
        if (call.invites.containsKey(player)) return State.INCOMING;
        return call.live ? State.LIVE : State.OUTGOING;
    }

    /**
     * Being in any call or invite, or recording a voicemail or note, makes a player busy; dial,
     * add and the invite builders refuse busy players.
     */
    public static boolean busy(UUID player) {
        return CALLS.containsKey(player) || Voicemails.recording(player) || Notes.recording(player);
    }

    public static boolean muted(UUID player) {
        Leg leg = leg(player);
        return leg != null && leg.mic == MIC_MUTED;
    }

    public static int mic(UUID player) {
        Leg leg = leg(player);
        return leg == null ? MIC_PHONE : leg.mic;
    }

    public static int output(UUID player) {
        Leg leg = leg(player);
        return leg == null ? OUT_EAR : leg.out;
    }

    /**
     * Legs plus pending invites, the same total that add and rejoin check against MAX_CALL.
     */
    public static int size(UUID player) {
        Call call = CALLS.get(player);
        return call == null ? 0 : call.legs.size() + call.invites.size();
    }

    /** The leg this player holds, null while they are only invited. */
    @Nullable
    private static Leg leg(UUID player) {
        Call call = CALLS.get(player);
        return call == null ? null : call.legs.get(player);
    }

    @Nullable
    static Call callOf(UUID player) {
        return CALLS.get(player);
    }

    /** Everyone currently linked to this call besides one person, ringing included. */
    static java.util.List<UUID> audience(Call call, UUID except) {
        java.util.List<UUID> out = new java.util.ArrayList<>();
        for (UUID id : call.legs.keySet()) if (!id.equals(except)) out.add(id);
        for (UUID id : call.invites.keySet()) if (!id.equals(except)) out.add(id);
        return out;
    }

    /**
     * An empty persona means dialing under the caller's own number.
     */
    public static void dial(ServerPlayer caller, String raw) {
        dial(caller, raw, "");
    }

    /** Dial, optionally as a service the caller staffs, which then shows instead
     *  of their personal number. */
    public static void dial(ServerPlayer caller, String raw, String as) {
        MinecraftServer server = caller.f_8924_;
        // A raw value starting with "g" is taken as a group thread and kept as is; anything else
        // is cleaned as a phone number.
        boolean group = raw.startsWith("g");
        String number = group ? raw : Numbers.clean(raw);

        // The busy check comes first, so someone already in a call gets a notice rather than an
        // ended call screen.
        if (busy(caller.m_20148_())) {
            Net.toPlayer(caller, new NoticePacket("isaacphone.notice.in_call"));
            return;
        }
        if (PhoneService.lacksPhone(caller)) {
            Net.toPlayer(caller, CallPacket.ended(number, End.NO_PHONE));
            return;
        }

        PhoneData data = PhoneData.get(server);
        PhoneData.Profile me = data.join(caller);
        Services.Service via = group ? null : Services.as(caller, as);
        // Asking to call as a service the caller cannot use is refused; with an empty persona via
        // is null and this never triggers.
        if (!group && !as.isEmpty() && via == null) {
            Net.toPlayer(caller, CallPacket.ended(number, End.HUNG_UP));
            PhoneService.notice(caller, "isaacphone.notice.not_staff");
            return;
        }
        // A service persona is never hidden; only the personal number honours the profile's hidden
        // flag.
        String shown = via != null ? via.number() : me.number;
        boolean hidden = via == null && me.hidden;
        // The service lookup comes before the muted check, so a muted player can still reach a
        // service line.
        Services.Service service = group ? null : Services.find(number);

        if (service != null) {
            dialService(caller, me, service, via);
            return;
        }
        if (me.muted()) {
            Net.toPlayer(caller, CallPacket.ended(number, End.HUNG_UP));
            PhoneService.notice(caller, "isaacphone.notice.muted");
            return;
        }
        if (group) {
            dialGroup(caller, me, number);
            return;
        }

        UUID target = data.owner(number);
        if (target == null) {
            Net.toPlayer(caller, CallPacket.ended(number, End.NO_NUMBER));
            return;
        }
        if (target.equals(caller.m_20148_())) {
            Net.toPlayer(caller, CallPacket.ended(number, End.SELF));
            return;
        }

        // A callee without their phone may still hear it ring where they left it.
        boolean blocked = data.profile(target).blocked.contains(shown);
        ServerPlayer found = server.m_6846_().m_11259_(target);
        End fail = null;
        // The order matters: a callee who is online, not blocking, has no phone and whose left
        // phone rings gets LEFT_BEHIND. Blocked, offline or phoneless callees get UNREACHABLE, and
        // only then is busy tested. Lost.ring runs only when the first three conditions hold.
        if (!blocked && found != null && PhoneService.lacksPhone(found) && Lost.ring(server, found,
                PhoneConfig.RING_SECONDS.get())) {
            fail = End.LEFT_BEHIND;
        } else if (blocked || found == null || PhoneService.lacksPhone(found)) {
            fail = End.UNREACHABLE;
        } else if (busy(target)) {
            fail = End.BUSY;
        }
        // Each failure logs an outgoing entry for the caller. The callee gets a missed entry
        // unless they blocked the caller, so a blocked call leaves nothing in their log.
        if (fail != null) {
            PhoneService.log(server, caller.m_20148_(), target, number, PhoneData.OUT, 0, false);
            if (!blocked) {
                PhoneService.log(server, target, caller.m_20148_(), shown,
                        PhoneData.MISSED, 0, hidden);
            }
            Net.toPlayer(caller, CallPacket.ended(number, fail));
            return;
        }

        // Both players now map to the same Call. The caller is its only leg and the target only an
        // invite, so the call is not live until answered.
        Call call = new Call(caller.m_20148_(), shown, hidden, number, target, null);
        call.via = via;
        call.legs.put(caller.m_20148_(), new Leg(call, caller.m_20148_(), shown, hidden, via));
        call.invites.put(target, new Invite(target, caller.m_20148_(), shown, hidden));
        CALLS.put(caller.m_20148_(), call);
        CALLS.put(target, call);
        // refresh returns at once on a call that is not live; send shows the caller an outgoing
        // screen and the target an incoming one.
        refresh(server, call);
        send(server, call);
    }

    /** A service line: every person on duty is invited, and whoever answers first
     *  is on the line alone. */
    private static void dialService(ServerPlayer caller, PhoneData.Profile me,
                                    Services.Service service, @Nullable Services.Service via) {
        MinecraftServer server = caller.f_8924_;
        PhoneData data = PhoneData.get(server);
        // Staff who can be rung: online, on duty for this service, holding a phone, not busy, and
        // not the caller.
        java.util.List<ServerPlayer> duty = new java.util.ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p == caller || !Services.onDuty(p, service)) continue;
            if (PhoneService.lacksPhone(p)) continue;
            if (busy(p.m_20148_())) continue;
            duty.add(p);
        }
        // With nobody to ring, the outgoing entry names the caller as the other party, since there
        // is no callee.
        if (duty.isEmpty()) {
            PhoneService.log(server, caller.m_20148_(), caller.m_20148_(),
                    service.number(), PhoneData.OUT, 0, false);
            Net.toPlayer(caller, CallPacket.ended(service.number(), End.NO_SERVICE));
            return;
        }
        String shown = via != null ? via.number() : me.number;
        boolean hidden = via == null && me.hidden;
        Call call = new Call(caller.m_20148_(), shown, hidden, service.number(), null, service);
        call.via = via;
        call.legs.put(caller.m_20148_(), new Leg(call, caller.m_20148_(), shown, hidden, via));
        CALLS.put(caller.m_20148_(), call);
        for (ServerPlayer p : duty) {
            data.join(p);
            // Every on-duty player is rung at once; answer later cancels the rest when one picks
            // up.
            call.invites.put(p.m_20148_(), new Invite(p.m_20148_(), caller.m_20148_(), shown, false));
            CALLS.put(p.m_20148_(), call);
        }
        refresh(server, call);
        send(server, call);
    }

    /** A saved group. If it is already on the line, join it instead of ringing
     *  everyone again. */
    private static void dialGroup(ServerPlayer caller, PhoneData.Profile me, String thread) {
        MinecraftServer server = caller.f_8924_;
        PhoneData data = PhoneData.get(server);
        PhoneData.Chat chat = data.resolve(caller.m_20148_(), thread);
        // An unknown thread, or a chat that is not a group, is reported as NO_NUMBER.
        if (chat == null || !chat.isGroup()) {
            Net.toPlayer(caller, CallPacket.ended(thread, End.NO_NUMBER));
            return;
        }
        // ongoing scans every call, so the cost grows with the number of people in calls.
        Call live = ongoing(thread);
        if (live != null) {
            rejoin(server, live, caller, me);
            return;
        }
        // ring the membership, capped at the room's leg limit
        java.util.List<ServerPlayer> reach = new java.util.ArrayList<>();
        // One place is kept for the caller. Example: MAX_CALL 4 gives room 3, so once three
        // members are picked the rest are skipped.
        int room = PhoneConfig.MAX_CALL.get() - 1;
        for (UUID id : chat.members) {
            if (id.equals(caller.m_20148_()) || reach.size() >= room) continue;
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null || PhoneService.lacksPhone(p) || busy(id)) continue;
            // Groups never use a persona, so blocks are checked against the caller's personal
            // number.
            if (data.profile(id).blocked.contains(me.number)) continue;
            reach.add(p);
        }
        if (reach.isEmpty()) {
            PhoneService.log(server, caller.m_20148_(), caller.m_20148_(), thread, PhoneData.OUT, 0, false);
            Net.toPlayer(caller, CallPacket.ended(thread, End.UNREACHABLE));
            return;
        }
        // A group call ignores the caller's hidden setting: both the call and the leg pass false.
        Call call = new Call(caller.m_20148_(), me.number, false, thread, null, null);
        call.thread = thread;
        call.title = chat.name;
        call.legs.put(caller.m_20148_(), new Leg(call, caller.m_20148_(), me.number, false));
        CALLS.put(caller.m_20148_(), call);
        for (ServerPlayer p : reach) {
            data.join(p);
            call.invites.put(p.m_20148_(), new Invite(p.m_20148_(), caller.m_20148_(), me.number, false));
            CALLS.put(p.m_20148_(), call);
        }
        refresh(server, call);
        send(server, call);
    }

    /** The call on this group line, if anyone is still in it. */
    @Nullable
    private static Call ongoing(String thread) {
        for (Call call : CALLS.values()) {
            if (thread.equals(call.thread) && !call.legs.isEmpty()) return call;
        }
        return null;
    }

    private static void rejoin(MinecraftServer server, Call call, ServerPlayer player, PhoneData.Profile me) {
        // Legs and invites both count toward the limit, so a call that is still ringing can be
        // full.
        if (call.legs.size() + call.invites.size() >= PhoneConfig.MAX_CALL.get()) {
            Net.toPlayer(player, CallPacket.ended(call.dialed, End.BUSY));
            PhoneService.notice(player, "isaacphone.notice.call_full");
            return;
        }
        UUID id = player.m_20148_();
        Leg leg = new Leg(call, id, me.number, false);
        long now = System.currentTimeMillis();
        // A rejoiner is connected at once, so their join time starts now.
        leg.joined = now;
        call.legs.put(id, leg);
        CALLS.put(id, call);
        // joining a call that is not live yet starts its clock
        boolean joining = call.live;
        if (!call.live) {
            call.live = true;
            call.started = now;
            for (Leg l : call.legs.values()) if (l.joined == 0) l.joined = now;
        }
        refresh(server, call);
        send(server, call);
        if (joining) announce(server, call, leg, CallEventPacket.JOINED);
    }

    /** Bring another member into a live call. */
    public static void add(ServerPlayer player, String raw) {
        MinecraftServer server = player.f_8924_;
        UUID id = player.m_20148_();
        Call call = CALLS.get(id);
        Leg me = call == null ? null : call.legs.get(id);
        // Only a connected member of a live call may invite; anyone else is ignored without a
        // notice.
        if (me == null || !call.live) return;
        if (PhoneData.get(server).profile(id).muted()) {
            PhoneService.notice(player, "isaacphone.notice.muted");
            return;
        }
        // Service calls and calls made as a persona stay fixed to their parties.
        if (call.service != null || call.via != null) {
            PhoneService.notice(player, "isaacphone.notice.no_add");
            return;
        }
        if (call.legs.size() + call.invites.size() >= PhoneConfig.MAX_CALL.get()) {
            PhoneService.notice(player, "isaacphone.notice.call_full");
            return;
        }

        String number = Numbers.clean(raw);
        PhoneData data = PhoneData.get(server);
        UUID target = data.owner(number);
        if (target == null) {
            PhoneService.notice(player, "isaacphone.notice.no_number");
            return;
        }
        // A person who is already a leg or already ringing is not invited twice.
        if (call.legs.containsKey(target) || call.invites.containsKey(target)) {
            PhoneService.notice(player, "isaacphone.notice.already_in");
            return;
        }

        ServerPlayer other = server.m_6846_().m_11259_(target);
        if (other == null || PhoneService.lacksPhone(other)
                || data.profile(target).blocked.contains(me.number)) {
            PhoneService.notice(player, "isaacphone.notice.unreachable");
            return;
        }
        if (busy(target)) {
            PhoneService.notice(player, "isaacphone.notice.busy");
            return;
        }

        // The invite carries the inviter's hidden flag, so cancel and packetFor can blank their
        // number.
        call.invites.put(target, new Invite(target, id, me.number, me.hidden));
        CALLS.put(target, call);
        refresh(server, call);
        send(server, call);
    }

    public static void answer(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        UUID id = player.m_20148_();
        Call call = CALLS.get(id);
        if (call == null || !call.invites.containsKey(id)) return;
        // The phone check comes before the invite is removed, so the invite stays and can still be
        // answered once a phone is in hand.
        if (PhoneService.lacksPhone(player)) {
            // a call cannot be answered without a phone in hand
            Net.toPlayer(player, new NoticePacket("isaacphone.notice.no_phone"));
            return;
        }
        call.invites.remove(id);

        PhoneData.Profile me = PhoneData.get(server).join(player);
        Leg leg = new Leg(call, id, me.number, me.hidden);
        call.legs.put(id, leg);
        long now = System.currentTimeMillis();
        leg.joined = now;

        // One answer takes a service line: every other invite is lifted.
        if (call.service != null) {
            for (UUID other : new java.util.ArrayList<>(call.invites.keySet())) {
                cancel(server, call, other, End.TAKEN, false);
            }
        }

        // Same pattern as rejoin: only a call that was already live announces the new member.
        boolean joining = call.live;
        if (!call.live) {
            call.live = true;
            call.started = now;
            // everyone already on the line is connected from now
            for (Leg l : call.legs.values()) if (l.joined == 0) l.joined = now;
        }
        refresh(server, call);
        send(server, call);
        if (joining) announce(server, call, leg, CallEventPacket.JOINED);
    }

    /**
     * HUNG_UP is logged as DECLINED in cancel. settle then ends the call only when it is not live
     * and nobody else is still ringing; for example, one of three invitees declining a group call
     * leaves it ringing.
     */
    public static void decline(ServerPlayer player) {
        Call call = CALLS.get(player.m_20148_());
        if (call == null || !call.invites.containsKey(player.m_20148_())) return;
        cancel(player.f_8924_, call, player.m_20148_(), End.HUNG_UP, true);
        settle(player.f_8924_, call, End.DECLINED);
    }

    /** End one member's involvement. An invitee declines their own invite, a
     *  member leaves, and once fewer than two remain the call is over. */
    public static void hangUp(ServerPlayer player) {
        UUID id = player.m_20148_();
        Call call = CALLS.get(id);
        if (call == null) return;
        if (call.invites.containsKey(id)) {
            decline(player);
            return;
        }
        // A member who hangs up sees HUNG_UP, and if the call collapses the others see HUNG_UP
        // too.
        drop(player.f_8924_, call, id, End.HUNG_UP, End.HUNG_UP);
    }

    public static void mic(ServerPlayer player, int mode) {
        Call call = CALLS.get(player.m_20148_());
        Leg leg = call == null ? null : call.legs.get(player.m_20148_());
        // Out-of-range modes and non-members are ignored silently.
        if (leg == null || mode < MIC_PHONE || mode > MIC_ROOM) return;
        leg.mic = mode;
        refresh(player.f_8924_, call);
        send(player.f_8924_, call);
    }

    public static void output(ServerPlayer player, int mode) {
        Call call = CALLS.get(player.m_20148_());
        Leg leg = call == null ? null : call.legs.get(player.m_20148_());
        if (leg == null || mode < OUT_EAR || mode > OUT_LOUD) return;
        leg.out = mode;
        refresh(player.f_8924_, call);
        send(player.f_8924_, call);
    }

    /**
     * Same split as hangUp, but the player leaving is sent nothing. A pending invite counts as
     * unreachable, and remaining members see LOST if the call collapses.
     */
    public static void leave(ServerPlayer player) {
        UUID id = player.m_20148_();
        Call call = CALLS.get(id);
        if (call == null) return;
        if (call.invites.containsKey(id)) {
            cancel(player.f_8924_, call, id, End.NONE, true);
            settle(player.f_8924_, call, End.UNREACHABLE);
            return;
        }
        drop(player.f_8924_, call, id, End.NONE, End.LOST);
    }

    public static void tick(MinecraftServer server) {
        if (CALLS.isEmpty()) return;
        clock++;
        // Ring time in ticks at 20 a second; for example 30 seconds gives 600.
        int ring = PhoneConfig.RING_SECONDS.get() * 20;
        long now = System.currentTimeMillis();
        // Voice.tick runs once per two server ticks for all calls together, not once per call.
        if (clock % 2 == 0) Voice.tick();

        // A call is a value under several players, so the set visits each call once. Copies are
        // taken because cancel and drop change CALLS and the call's maps during the loop.
        for (Call call : new java.util.LinkedHashSet<>(CALLS.values())) {
            boolean expired = false;
            for (Invite invite : new java.util.ArrayList<>(call.invites.values())) {
                if (++invite.ticks < ring) continue;
                cancel(server, call, invite.id, End.MISSED, true);
                expired = true;
            }
            // settle returns true when the call ended, and the rest of the work is skipped for it.
            if (expired && settle(server, call, End.NO_ANSWER)) continue;

            // Every second tick, live calls refresh who is talking and the line levels; poses are
            // handled for every call, live or not.
            if (clock % 2 == 0) {
                if (call.live) {
                    talk(server, call, now);
                    lines(server, call);
                }
                Videos.poses(server, call);
            }

            // Presence checks run every tenth tick, twice a second at 20 ticks a second.
            if (clock % 10 != 0) continue;
            boolean changed = false;
            for (UUID id : new java.util.ArrayList<>(call.invites.keySet())) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                // An invitee who went offline or lost their phone is cancelled without a packet
                // but still logged as missed.
                if (p == null || PhoneService.lacksPhone(p)) {
                    cancel(server, call, id, End.NONE, true);
                    changed = true;
                }
            }
            if (changed && settle(server, call, End.UNREACHABLE)) continue;

            for (Leg leg : new java.util.ArrayList<>(call.legs.values())) {
                ServerPlayer p = server.m_6846_().m_11259_(leg.id);
                if (p == null || PhoneService.lacksPhone(p)) {
                    drop(server, call, leg.id, End.LOST, End.LOST);
                }
            }
            // drop may have ended the whole call and removed everyone from CALLS; this scans the
            // map to see whether anyone still points at it.
            if (!CALLS.containsValue(call)) continue;

            // A change in any leg's voice readiness triggers a full send. While live, the line is
            // rebuilt every half second regardless.
            boolean voice = false;
            for (Leg leg : call.legs.values()) {
                boolean ready = Voice.hasVoice(leg.id);
                voice |= ready != leg.voice;
                leg.voice = ready;
            }
            if (call.live) refresh(server, call);
            if (voice) send(server, call);
        }
    }

    /**
     * Drops every call and the voice state without sending any packets; clock is left as it is.
     */
    public static void reset() {
        CALLS.clear();
        Voice.reset();
    }

    /** After an invite goes away: a live call or one still ringing someone carries
     *  on, otherwise the owner is dropped with the given reason. Returns whether
     *  the call ended. */
    private static boolean settle(MinecraftServer server, Call call, End reason) {
        if (call.live) {
            send(server, call);
            return false;
        }
        if (!call.invites.isEmpty()) {
            send(server, call);
            return false;
        }
        // a declined service call reads as unanswered to the caller
        drop(server, call, call.owner, call.service != null && reason == End.DECLINED
                ? End.NO_ANSWER : reason, End.NONE);
        return true;
    }

    /**
     * The player is removed from CALLS only if they still map to this call.
     */
    private static void cancel(MinecraftServer server, Call call, UUID id, End end, boolean log) {
        Invite invite = call.invites.remove(id);
        if (invite == null) return;
        CALLS.remove(id, call);
        if (log) {
            // A hang-up by the invitee logs as declined; every other reason logs as missed.
            int kind = end == End.HUNG_UP ? PhoneData.DECLINED : PhoneData.MISSED;
            // logged against the group, the caller of a service line, or the hidden-aware inviter
            String number = call.thread != null ? call.thread
                    : call.service != null ? call.ownerNumber
                    : (invite.byHidden ? "" : invite.byNumber);
            PhoneService.log(server, id, invite.by, number, kind, 0,
                    call.thread == null && call.service == null && invite.byHidden);
        }
        ServerPlayer p = server.m_6846_().m_11259_(id);
        // Offline players and the NONE reason get no packet; the log entry above is written either
        // way.
        if (p != null && end != End.NONE) {
            String shown = call.thread != null ? call.thread
                    : call.service != null ? call.service.number()
                    : invite.byHidden ? "" : invite.byNumber;
            Net.toPlayer(p, CallPacket.ended(shown, end));
        }
    }

    /**
     * mine is sent to the player leaving. others is the reason used for remaining legs if the call
     * collapses. Each recursive drop removes one leg, so the collapse ends.
     */
    private static void drop(MinecraftServer server, Call call, UUID id, End mine, End others) {
        Leg leg = call.legs.remove(id);
        if (leg == null) return;
        CALLS.remove(id, call);
        Voice.unlink(id);
        record(server, call, leg);

        ServerPlayer p = server.m_6846_().m_11259_(id);
        if (p != null && mine != End.NONE) {
            Net.toPlayer(p, CallPacket.ended(shownNumber(call, id), mine));
        }

        // Example: three on a live call and one hangs up, so two remain, the line is rebuilt and
        // LEFT is announced. With two on the call, the last one is dropped too.
        if (call.live && call.legs.size() >= 2) {
            refresh(server, call);
            send(server, call);
            announce(server, call, leg, CallEventPacket.LEFT);
            return;
        }
        // too few left: the whole call ends
        for (UUID invite : new java.util.ArrayList<>(call.invites.keySet())) {
            cancel(server, call, invite, End.MISSED, true);
        }
        for (Leg rest : new java.util.ArrayList<>(call.legs.values())) {
            // LOST passes through to the remaining legs; any other reason, NONE included, becomes
            // HUNG_UP.
            drop(server, call, rest.id, others == End.LOST ? End.LOST : End.HUNG_UP, End.NONE);
        }
    }

    /** What a member should see as the number for this call: the group, the team
     *  line, or the other party of a direct call. */
    private static String shownNumber(Call call, UUID viewer) {
        if (call.thread != null) return call.thread;
        if (call.service != null) return call.service.number();
        // The owner sees what they dialed; everyone else sees the owner's number, or a blank when
        // the owner is hidden.
        if (viewer.equals(call.owner)) return call.dialed;
        return call.ownerHidden ? "" : call.ownerNumber;
    }

    /** Log one person's half of the call when they leave. A direct call is logged
     *  like a normal call, a group call is logged against the group. */
    private static void record(MinecraftServer server, Call call, Leg leg) {
        // Seconds since this leg connected, or 0 if it never did. Example: joined 95,400 ms ago
        // logs 95.
        int seconds = call.live && leg.joined > 0
                ? (int) ((System.currentTimeMillis() - leg.joined) / 1000L) : 0;
        if (leg.id.equals(call.owner)) {
            // Service and group calls have no target, so the owner is logged against themselves.
            UUID other = call.target != null ? call.target : call.owner;
            PhoneService.log(server, leg.id, other, call.dialed, PhoneData.OUT, seconds, false);
        } else if (call.thread != null) {
            PhoneService.log(server, leg.id, call.owner, call.thread, PhoneData.IN, seconds, false);
        } else {
            // On a service line the caller's number is always logged, even when hidden.
            boolean hidden = call.service == null && call.ownerHidden;
            PhoneService.log(server, leg.id, call.owner, hidden ? "" : call.ownerNumber,
                    PhoneData.IN, seconds, hidden);
        }
    }

    /** Rebuild the shared lines from what every present leg is doing. */
    private static void refresh(MinecraftServer server, Call call) {
        // Nothing is linked until the call is live. Offline legs are left out of both the player
        // list and every mode set.
        if (!call.live) return;
        List<ServerPlayer> online = new java.util.ArrayList<>();
        Voice.Line line = new Voice.Line(new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>());
        for (Leg leg : call.legs.values()) {
            ServerPlayer p = server.m_6846_().m_11259_(leg.id);
            if (p == null) continue;
            online.add(p);
            if (leg.mic == MIC_MUTED) line.muted().add(leg.id);
            if (leg.mic == MIC_ROOM) line.room().add(leg.id);
            if (leg.out == OUT_LOUD) line.loud().add(leg.id);
            if (leg.out == OUT_OFF) line.deaf().add(leg.id);
        }
        Voice.link(online, line);
    }

    /** Tell every member who is talking, as a mask of leg slots, only when that
     *  mask changes. */
    private static void talk(MinecraftServer server, Call call, long now) {
        // Example: legs in slots 0 and 2 talking give mask 0b101 = 5.
        int mask = 0;
        for (Leg leg : call.legs.values()) {
            if (Voice.talking(leg.id, now)) mask |= 1 << leg.slot;
        }
        if (mask == call.talking) return;
        call.talking = mask;
        TalkPacket packet = new TalkPacket(mask);
        for (Leg leg : call.legs.values()) {
            ServerPlayer p = server.m_6846_().m_11259_(leg.id);
            if (p != null) Net.toPlayer(p, packet);
        }
    }

    /** An invited player's ringing phone, passed on to everyone else in earshot.
     *  Only a player with a pending invite can make it ring. */
    public static void ringing(ServerPlayer player, int tone) {
        Call call = CALLS.get(player.m_20148_());
        Invite invite = call == null ? null : call.invites.get(player.m_20148_());
        // Only tones 0 to 15 are accepted.
        if (invite == null || tone < 0 || tone > 15) return;
        // at most once a second
        if (invite.ticks - invite.rang < 20) return;
        invite.rang = invite.ticks;
        RingPacket packet = new RingPacket(player.m_19879_(), tone);
        // Only players in the ringing player's own level within 16 blocks hear it, and the player
        // themselves is skipped.
        for (ServerPlayer p : player.m_284548_().m_6907_()) {
            if (p != player && p.m_20280_(player) <= RING_RANGE * RING_RANGE) {
                Net.toPlayer(p, packet);
            }
        }
    }

    // tell each member who is near them and which line levels changed, only when something did
    private static void lines(MinecraftServer server, Call call) {
        for (Leg leg : call.legs.values()) {
            ServerPlayer p = server.m_6846_().m_11259_(leg.id);
            if (p == null) continue;
            int near = 0;
            for (Leg other : call.legs.values()) {
                // Only legs whose voice is ready count as near; each sets its own slot bit.
                if (other != leg && other.voice && Voice.close(other.id, leg.id)) {
                    near |= 1 << other.slot;
                }
            }
            java.util.List<LinePacket.Level> changed = new java.util.ArrayList<>();
            Voice.keyed(leg.id).forEach((key, level) -> {
                // put returns the level sent before, or null for a new key, which never equals a
                // level; so both new and changed levels are sent.
                if (!level.equals(leg.levels.put(key, level))) {
                    changed.add(new LinePacket.Level(key, level));
                }
            });
            if (near == leg.near && changed.isEmpty()) continue;
            leg.near = near;
            Net.toPlayer(p, new LinePacket(near, changed));
        }
    }

    /** Tell everyone else on the line that a member joined or left. */
    private static void announce(MinecraftServer server, Call call, Leg who, int kind) {
        PhoneData data = PhoneData.get(server);
        boolean dir = PhoneConfig.DIRECTORY.get();
        for (Leg leg : call.legs.values()) {
            if (leg.id.equals(who.id)) continue;
            ServerPlayer p = server.m_6846_().m_11259_(leg.id);
            if (p == null) continue;
            CallPacket.Member member = member(data, data.profile(leg.id), dir, call, who.id,
                    who.number, who.hidden, false, who.voice, who.slot, who.via, 0);
            Net.toPlayer(p, new CallEventPacket(kind, member));
        }
    }

    /**
     * The set puts legs before invites and holds each person once. Offline players are skipped.
     */
    static void send(MinecraftServer server, Call call) {
        Set<UUID> everyone = new LinkedHashSet<>(call.legs.keySet());
        everyone.addAll(call.invites.keySet());
        for (UUID id : everyone) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) Net.toPlayer(player, packetFor(server, call, id));
        }
    }

    /** Put the current call state back on one player's screen. */
    static void resend(ServerPlayer player) {
        // Does nothing for a player who is in no call.
        Call call = CALLS.get(player.m_20148_());
        if (call != null) Net.toPlayer(player, packetFor(player.f_8924_, call, player.m_20148_()));
    }

    /** One member as seen by one viewer. A member calling as a service shows as
     *  that service, with no face. A hidden person shows blank, unless they are
     *  the caller of a service line. Names only show with the directory on. */
    private static CallPacket.Member member(PhoneData data, PhoneData.Profile viewer, boolean dir,
            Call call, UUID id, String number, boolean hidden, boolean ringing, boolean voice,
            int slot, @Nullable Services.Service via, int video) {
        // A persona shows the service's number and name and never a face, whatever the hidden flag
        // says.
        if (via != null) return new CallPacket.Member(via.number(), via.name(),
                null, ringing, voice, slot, video);
        // A hidden caller of a service line is still shown to the staff.
        boolean reveal = !hidden || (call.service != null && id.equals(call.owner));
        String shown = reveal ? number : "";
        // The face shows only when the number is revealed and PhoneService.reveal allows it for
        // this viewer.
        UUID face = reveal && PhoneService.reveal(viewer, dir, number) ? id : null;
        return new CallPacket.Member(shown, reveal && dir ? data.nameOf(id) : null,
                face, ringing, voice, slot, video);
    }

    /**
     * Builds one viewer's screen: every other leg, then every other invitee shown as ringing, with
     * no voice and slot -1.
     */
    private static CallPacket packetFor(MinecraftServer server, Call call, UUID viewer) {
        PhoneData data = PhoneData.get(server);
        PhoneData.Profile me = data.profile(viewer);
        boolean dir = PhoneConfig.DIRECTORY.get();

        List<CallPacket.Member> members = new java.util.ArrayList<>();
        for (Leg leg : call.legs.values()) {
            if (leg.id.equals(viewer)) continue;
            members.add(member(data, me, dir, call, leg.id, leg.number,
                    leg.hidden, false, leg.voice, leg.slot, leg.via, leg.video));
        }
        for (Invite invite : call.invites.values()) {
            if (invite.id.equals(viewer)) continue;
            members.add(member(data, me, dir, call, invite.id, data.numberOf(invite.id),
                    false, true, false, -1, null, 0));
        }

        // Worked out the same way as stateOf, so an invitee of a live call still sees INCOMING.
        State state = call.invites.containsKey(viewer) ? State.INCOMING : (call.live ? State.LIVE : State.OUTGOING);
        Leg mine = call.legs.get(viewer);

        // The head of the screen: the group for a group call, the service for its
        // caller, the inviter for someone ringing, otherwise the first other member.
        String service = call.service == null ? null : call.service.name();
        CallPacket.Member primary;
        if (call.thread != null) {
            primary = new CallPacket.Member(call.thread, call.title, null, false, true, -1, 0);
        } else if (call.service != null && viewer.equals(call.owner)) {
            primary = new CallPacket.Member(call.service.number(), call.service.name(), null, false, true, -1, 0);
        } else if (state == State.INCOMING) {
            Invite invite = call.invites.get(viewer);
            Leg by = call.legs.get(invite.by);
            primary = by != null
                    ? member(data, me, dir, call, by.id, by.number, by.hidden,
                            false, by.voice, by.slot, by.via, by.video)
                    : member(data, me, dir, call, invite.by, invite.byNumber, invite.byHidden,
                            false, false, -1, invite.by.equals(call.owner) ? call.via : null, 0);
        } else if (call.target != null && members.size() == 1) {
            primary = members.get(0);
        } else {
            primary = members.isEmpty()
                    ? new CallPacket.Member("", null, null, false, false, -1, 0)
                    : members.get(0);
        }

        // True when every other leg has voice, and also when there are no other legs.
        boolean peerVoice = true;
        for (Leg leg : call.legs.values()) {
            if (!leg.id.equals(viewer) && !leg.voice) peerVoice = false;
        }

        // Time counts from the call's start, not the viewer's own join, and stays 0 until the
        // viewer is connected.
        long elapsed = call.live && mine != null && mine.joined > 0
                ? System.currentTimeMillis() - call.started : 0;
        String via = call.via == null ? null : call.via.name();
        return new CallPacket(state, primary.number(), primary.label(), primary.id(), elapsed,
                mine != null ? mine.mic : MIC_PHONE,
                mine != null ? mine.out : OUT_EAR,
                mine != null ? (mine.voice || Voice.hasVoice(viewer)) : Voice.hasVoice(viewer),
                peerVoice, End.NONE, service, members, call.title,
                mine != null ? mine.slot : -1, call.talking, via,
                mine != null ? mine.video : 0);
    }
}
