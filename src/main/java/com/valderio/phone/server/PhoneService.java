/*
 * Turns each client action packet into a call on the matching server-side phone feature, and
 * builds the state the client needs in return. handle routes most operations to other classes but
 * keeps the contact, block, favorite and hide edits here; those edits write through PhoneData and
 * then call sync, so the client redraws from the saved data. hello sends the one-off settings and
 * service list, sync sends the full profile snapshot, and log pushes one new call entry. The
 * package-visible helpers id, tidy, reveal and notice parse ids, clean names, decide when to
 * reveal identities and send notices.
 */
package com.valderio.phone.server;

import com.valderio.phone.Numbers;
import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.item.ModItems;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.HelloPacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.NoticePacket;
import com.valderio.phone.net.RecentPacket;
import com.valderio.phone.net.SyncPacket;
import com.valderio.phone.voice.Voice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of the phone: dispatches client actions and sends the
 * resulting state back to the player.
 */
public final class PhoneService {

    private PhoneService() {}

    /**
     * Cap on saved contacts per profile. saveContact still lets an existing number be renamed at
     * the cap, while addContact refuses both an existing number and a full list.
     */
    private static final int MAX_CONTACTS = 300;

    /**
     * Runs on the server for one action from one client. The arguments a and b are raw client
     * strings, so numeric ids are parsed with id, which gives -1 on malformed input instead of
     * throwing.
     */
    public static void handle(ServerPlayer player, ActionPacket msg) {
        switch (msg.op()) {
            case SYNC -> sync(player);
            case CHAT -> Messaging.open(player, msg.a());
            case SEND -> Messaging.send(player, msg.a(), msg.b());
            case READ -> Messaging.read(player, msg.a());
            case SAVE -> saveContact(player, msg.a(), msg.b());
            case DELETE -> deleteContact(player, msg.a());
            case BLOCK -> block(player, msg.a(), true);
            case UNBLOCK -> block(player, msg.a(), false);
            case CLEAR -> Messaging.clear(player, msg.a());
            // Marks the player's calls as seen directly in saved data; unlike hide or the contact
            // edits, no sync follows.
            case SEEN -> PhoneData.get(player.f_8924_).seenCalls(player.m_20148_());
            case DIAL -> Calls.dial(player, msg.a(), msg.b());
            case ANSWER -> Calls.answer(player);
            case DECLINE -> Calls.decline(player);
            case HANG_UP -> Calls.hangUp(player);
            case MIC -> Calls.mic(player, id(msg.a()));
            case OUTPUT -> Calls.output(player, id(msg.a()));
            case ADD -> Calls.add(player, msg.a());
            case HIDE_ON -> hide(player, true);
            case HIDE_OFF -> hide(player, false);
            case VM_START -> Voicemails.start(player, msg.a());
            case VM_SEND -> Voicemails.finish(player, true);
            case VM_CANCEL -> Voicemails.finish(player, false);
            case VM_PLAY -> Voicemails.play(player, id(msg.a()));
            // Voicemail playback and voice note playback share one stop path, keyed by the
            // player's UUID.
            case VM_STOP, NOTE_STOP -> Clips.stop(player.m_20148_());
            // Deleting a voicemail changes the list the phone shows, so a full sync follows the
            // delete.
            case VM_DELETE -> { Voicemails.delete(player, id(msg.a())); sync(player); }
            case TYPING -> Messaging.typing(player, msg.a());
            case SHARE_PLACE -> Messaging.place(player, msg.a());
            case SHARE_CARD -> Messaging.card(player, msg.a(), msg.b());
            case REPORT -> Messaging.report(player, msg.a(), msg.b());
            case NOTE_START -> Notes.start(player, msg.a());
            case NOTE_SEND -> Notes.finish(player, true);
            case NOTE_CANCEL -> Notes.finish(player, false);
            case NOTE_PLAY -> Notes.play(player, msg.a(), msg.b());
            case GROUP_NEW -> Groups.create(player, msg.a(), msg.b());
            case GROUP_ADD -> Groups.add(player, msg.a(), msg.b());
            case GROUP_KICK -> Groups.kick(player, msg.a(), msg.b());
            case GROUP_LEAVE -> Groups.leave(player, msg.a());
            case GROUP_RENAME -> Groups.rename(player, msg.a(), msg.b());
            case FAVORITE -> favorite(player, msg.a(), true);
            case UNFAVORITE -> favorite(player, msg.a(), false);
            case BIRD_FEED -> Bird.feed(player, msg.a());
            case BIRD_AUTHOR -> Bird.author(player, msg.a(), msg.b());
            case BIRD_POST -> Bird.post(player, msg.a(), msg.b());
            case BIRD_LIKE -> Bird.like(player, msg.a(), true);
            case BIRD_UNLIKE -> Bird.like(player, msg.a(), false);
            case BIRD_DELETE -> Bird.delete(player, msg.a());
            case BIRD_THREAD -> Bird.thread(player, msg.a());
            case BIRD_SEEN -> Bird.seen(player, msg.a());
            case BIRD_REPORT -> Bird.report(player, msg.a());
            case BIRD_SIGNUP -> Bird.signup(player, msg.a(), msg.b());
            case BIRD_PROFILE -> Bird.profile(player, msg.a(), msg.b());
            case BIRD_PHOTO_CLEAR -> Bird.clearPhoto(player.f_8924_, player.m_20148_());
            case BIRD_PIN -> Bird.pin(player, msg.a(), true);
            case BIRD_UNPIN -> Bird.pin(player, msg.a(), false);
            case PHOTO_CLEAR -> Images.clearPhoto(player.f_8924_, player.m_20148_());
            case NEWS_SEEN -> News.seen(player, msg.a());
            case ADMIN_OPEN -> Admin.open(player);
            case ADMIN_SET -> Admin.set(player, msg.a(), msg.b());
            case ADMIN_ADD -> Admin.add(player, msg.a(), msg.b());
            case ADMIN_REMOVE -> Admin.remove(player, msg.a(), msg.b());
            case ADMIN_ANNOUNCE -> Admin.announce(player, msg.a(), msg.b());
            case ADMIN_NEWS_DELETE -> Admin.unannounce(player, msg.a());
            case ADMIN_MUTE -> Admin.mute(player, msg.a(), msg.b());
            case ADMIN_DISMISS -> Admin.dismiss(player, msg.a());
            case ADMIN_CLEAR_REPORTS -> Admin.clearReports(player);
            case ADMIN_POST_DELETE -> Admin.deletePost(player, msg.a());
            case ADMIN_PHOTO_RESET -> Admin.resetPhoto(player, msg.a());
            case ADMIN_NUMBER -> Admin.number(player, msg.a(), msg.b());
            case ADMIN_SERVICE -> Admin.saveService(player, msg.a(), msg.b());
            case ADMIN_SERVICE_DELETE -> Admin.deleteService(player, msg.a());
            case ADMIN_STAFF_ADD -> Admin.staff(player, msg.a(), msg.b(), true);
            case ADMIN_STAFF_REMOVE -> Admin.staff(player, msg.a(), msg.b(), false);
            case RINGING -> Calls.ringing(player, id(msg.a()));
            case SEND_PHOTO -> Messaging.photo(player, msg.a(), msg.b());
            case CAMERA -> Cameras.pose(player, id(msg.a()));
            // The shutter flag is true only for the exact string "1"; anything else, including
            // null, counts as false.
            case SHUTTER -> Cameras.shutter(player, "1".equals(msg.a()));
            case VIDEO -> Videos.mode(player, id(msg.a()));
            case REACT -> Videos.react(player, id(msg.a()));
            case REACT_MSG -> Messaging.react(player, msg.a(), msg.b());
            case LIVE_START -> Live.start(player, msg.a(), id(msg.b()));
            case LIVE_STOP -> Live.stop(player);
            case LIVE_WATCH -> Live.watch(player, msg.a(), id(msg.b()));
            case LIVE_UNWATCH -> Live.unwatch(player);
            case WEATHER -> Weather.send(player);
            case PINS -> MapPins.send(player);
            // Either value may come back as -1 from id; ServerApps.run returns early for a missing
            // app or an out-of-range button index.
            case APP_RUN -> ServerApps.run(player, id(msg.a()), id(msg.b()));
            case APP_DELETE -> ServerApps.delete(player, id(msg.a()));
            case GAMES -> Games.list(player);
            case GAME_INVITE -> Games.invite(player, msg.a(), id(msg.b()));
            case GAME_ACCEPT -> Games.accept(player, id(msg.a()));
            case GAME_DECLINE -> Games.decline(player, id(msg.a()));
            case GAME_MOVE -> Games.move(player, id(msg.a()), id(msg.b()));
        }
    }

    /** Parse an id sent by the client. A malformed id becomes -1. */
    static int id(String raw) {
        try {
            // Surrounding whitespace is removed first, so " 12 " parses to 12, while "12a" or ""
            // lands in the catch.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException bad) {
            return -1;
        }
    }

    private static void hide(ServerPlayer player, boolean on) {
        PhoneData.get(player.f_8924_).setHidden(player.m_20148_(), on);
        // Sync after the write so the client's hidden flag matches the saved profile.
        sync(player);
    }

    /** True when the server requires a phone and the player carries none. */
    public static boolean lacksPhone(ServerPlayer player) {
        // With NEED_PHONE off, every player passes whatever they carry; with it on, the inventory
        // is checked against ModItems.PHONES.
        return PhoneConfig.NEED_PHONE.get()
                && !player.m_150109_().m_204075_(ModItems.PHONES);
    }

    /**
     * May this viewer see who is behind the number? Yes when the directory
     * is on, or when the viewer has the number saved as a contact.
     */
    static boolean reveal(PhoneData.Profile viewer, boolean directory, String number) {
        return directory || viewer.contacts.containsKey(number);
    }

    /** Sends the player their number, the server's phone settings and services, then the server apps. */
    public static void hello(ServerPlayer player) {
        // The profile comes from join, the same call sync uses, so the number sent here matches
        // later syncs.
        PhoneData.Profile me = PhoneData.get(player.f_8924_).join(player);
        List<HelloPacket.Service> services = new ArrayList<>();
        // Each service is tagged with whether this player is on duty for it, so the list is built
        // per player, not shared.
        for (Services.Service service : Services.all()) {
            services.add(new HelloPacket.Service(service.number(), service.name(),
                    Services.onDuty(player, service)));
        }
        // Disabled notes are sent as a note length of 0 rather than as a separate flag.
        Net.toPlayer(player, new HelloPacket(me.number, PhoneConfig.NEED_PHONE.get(),
                PhoneConfig.DIRECTORY.get(), Voice.installed(), Voicemails.enabled(),
                services,
                Notes.enabled() ? PhoneConfig.NOTE_SECONDS.get() : 0,
                PhoneConfig.GROUP_SIZE.get(),
                PhoneConfig.PLACES.get(),
                Bird.enabled(),
                Images.enabled(),
                PhoneConfig.IMAGE_KB.get(),
                Admin.allowed(player),
                Videos.enabled(),
                PhoneConfig.VIDEO_FPS.get(),
                PhoneConfig.VIDEO_KB.get(),
                Games.enabled()));
        // Server apps go in their own packet after the hello, with command texts included only for
        // admins.
        ServerApps.send(player);
    }

    /** Sends the player's full phone state from the saved data. */
    public static void sync(ServerPlayer player) {
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Profile me = data.join(player);
        // The directory setting is read once and used for both the people list and every call
        // entry.
        boolean dir = PhoneConfig.DIRECTORY.get();

        List<SyncPacket.Contact> contacts = new ArrayList<>();
        me.contacts.forEach((number, name) -> contacts.add(
                new SyncPacket.Contact(number, name, data.owner(number))));

        List<SyncPacket.Recent> recents = new ArrayList<>();
        for (PhoneData.CallLog log : me.calls) {
            recents.add(recent(data, me, dir, log));
        }

        List<SyncPacket.Person> people = new ArrayList<>();
        // Only with the directory on does the client get the other online players and their
        // numbers; with it off, the list goes out empty.
        if (dir) {
            for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
                // The player is skipped so they never appear in their own directory.
                if (other == player) continue;
                people.add(new SyncPacket.Person(other.m_36316_().getName(),
                        data.join(other).number, other.m_20148_()));
            }
            // Sorting on lower-cased names gives alex before Bob; a plain compare would put Bob
            // first, because 'B' sorts before 'a'.
            people.sort(Comparator.comparing(p -> p.name().toLowerCase()));
        }

        List<SyncPacket.Voicemail> voicemails = new ArrayList<>();
        for (PhoneData.Voicemail vm : me.voicemails) {
            voicemails.add(Voicemails.entry(data, me, vm));
        }

        // Blocked numbers and favorites are sent as new lists rather than the profile's own
        // collections; the unseen post count is 0 whenever Bird is disabled.
        Net.toPlayer(player, new SyncPacket(contacts, new ArrayList<>(me.blocked),
                Messaging.convos(data, me, dir), recents, people, me.missed, me.hidden,
                voicemails, new ArrayList<>(me.favorites), me.photo,
                Bird.card(data, data.accountOf(me.id)),
                Bird.enabled() ? data.unseenPosts(me.id) : 0));
    }

    /** Render one call log entry for a viewer: hidden calls, groups, services, then players. */
    private static SyncPacket.Recent recent(PhoneData data, PhoneData.Profile me,
                                            boolean dir, PhoneData.CallLog log) {
        // A hidden call shows an empty number and no name or id, so the viewer learns nothing
        // about the other party.
        if (log.hidden()) {
            return new SyncPacket.Recent("", null, null, log.kind(), log.time(), log.seconds());
        }
        // Group entries store the number as g plus the group id, so g12 looks up group 12; a
        // malformed id becomes -1, and a group that is not found leaves the name null.
        if (log.number().startsWith("g")) {
            PhoneData.Chat chat = data.group(id(log.number().substring(1)));
            return new SyncPacket.Recent(log.number(),
                    chat != null ? chat.name : null, null,
                    log.kind(), log.time(), log.seconds());
        }
        // Service numbers show the service name and never a player id.
        Services.Service service = Services.find(log.number());
        if (service != null) {
            return new SyncPacket.Recent(service.number(), service.name(), null,
                    log.kind(), log.time(), log.seconds());
        }
        // The other player's current number wins over the logged one, so a changed number shows as
        // the new one; an empty current number falls back to the logged one.
        String now = data.numberOf(log.other());
        String number = now.isEmpty() ? log.number() : now;
        // The name needs the directory. The UUID is sent only when reveal allows it, that is, when
        // the directory is on or the shown number is a saved contact.
        return new SyncPacket.Recent(number,
                dir ? data.nameOf(log.other()) : null,
                reveal(me, dir, number) ? log.other() : null,
                log.kind(), log.time(), log.seconds());
    }

    /** Record a call for the owner and send the new entry to them, if online. */
    static void log(MinecraftServer server, UUID owner, UUID other, String number,
                    int kind, int seconds, boolean hidden) {
        PhoneData data = PhoneData.get(server);
        // The entry is saved before the online check, so an offline owner still has it and
        // receives it with their next sync.
        data.log(owner, other, number, kind, seconds, hidden);
        ServerPlayer player = server.m_6846_().m_11259_(owner);
        // A null player means the owner is not online, so nothing is sent now.
        if (player == null) return;

        PhoneData.Profile me = data.profile(owner);
        // Only the head of calls, taken with peekFirst, is rendered and sent as a single
        // RecentPacket instead of a full sync.
        Net.toPlayer(player, new RecentPacket(
                recent(data, me, PhoneConfig.DIRECTORY.get(), me.calls.peekFirst())));
    }

    private static void saveContact(ServerPlayer player, String raw, String name) {
        // The raw text is normalised by Numbers.clean before validation, so the stored key has the
        // same form as other cleaned numbers.
        String number = Numbers.clean(raw);
        if (!Numbers.valid(number)) {
            notice(player, "isaacphone.notice.bad_number");
            return;
        }
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Profile me = data.profile(player.m_20148_());
        // An existing number can be renamed even at 300 contacts; only a new number is refused
        // when the list is full.
        if (!me.contacts.containsKey(number) && me.contacts.size() >= MAX_CONTACTS) {
            notice(player, "isaacphone.notice.full");
            return;
        }
        // Names are cut to 32 characters by tidy, and a name that tidies to empty is replaced by
        // the pretty form of the number.
        String clean = tidy(name, 32);
        data.saveContact(player.m_20148_(), number,
                clean.isEmpty() ? Numbers.pretty(number) : clean);
        sync(player);
        // After the sync, Calls.resend is called here, as in deleteContact and addContact.
        Calls.resend(player);
    }

    private static void deleteContact(ServerPlayer player, String raw) {
        // Unlike saving, the number is cleaned but not validated before removal.
        PhoneData.get(player.f_8924_).removeContact(player.m_20148_(), Numbers.clean(raw));
        sync(player);
        Calls.resend(player);
    }

    private static void block(ServerPlayer player, String raw, boolean on) {
        String number = Numbers.clean(raw);
        // Invalid numbers are dropped silently, without the bad_number notice that saveContact
        // sends.
        if (!Numbers.valid(number)) return;
        PhoneData.get(player.f_8924_).setBlocked(player.m_20148_(), number, on);
        sync(player);
        notice(player, on ? "isaacphone.notice.blocked" : "isaacphone.notice.unblocked");
    }

    /** Pin or unpin; pinning demands the contact still exists. */
    private static void favorite(ServerPlayer player, String raw, boolean on) {
        String number = Numbers.clean(raw);
        PhoneData data = PhoneData.get(player.f_8924_);
        // Unpinning has no contact check, so a favorite whose contact was deleted can still be
        // unpinned.
        if (on && !data.profile(player.m_20148_()).contacts.containsKey(number)) return;
        data.setFavorite(player.m_20148_(), number, on);
        sync(player);
    }

    static void notice(ServerPlayer player, String key) {
        Net.toPlayer(player, new NoticePacket(key));
    }

    static void notice(ServerPlayer player, String key, String arg) {
        Net.toPlayer(player, new NoticePacket(key, arg));
    }

    /** Save a new contact if there is room. Returns whether it was saved. */
    static boolean addContact(ServerPlayer player, String number, String name) {
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Profile me = data.profile(player.m_20148_());
        // Unlike saveContact, an existing number returns false instead of being renamed. The
        // number is used as given, with no clean or validity check, and an empty tidied name is
        // stored as it is.
        if (me.contacts.containsKey(number) || me.contacts.size() >= MAX_CONTACTS) {
            return false;
        }
        data.saveContact(player.m_20148_(), number, tidy(name, 32));
        sync(player);
        Calls.resend(player);
        return true;
    }

    /** A single readable line out of whatever was sent. */
    static String tidy(String text, int max) {
        // Whitespace and control characters collapse into one space that is only added between
        // kept characters, so leading and trailing spaces disappear. For example, tidy("  a \n\n b
        // ", 32) gives "a b".
        StringBuilder sb = new StringBuilder();
        boolean space = false;
        for (int i = 0; i < text.length() && sb.length() < max; i++) {
            char c = text.charAt(i);
            // § is Minecraft's formatting-code marker and 0x7f is DEL; both are dropped entirely
            // rather than turned into spaces.
            if (c == '§' || c == 0x7f) continue;
            if (Character.isWhitespace(c) || c < 0x20) {
                // space only becomes true once something has been kept, so leading whitespace
                // never produces a space.
                space = sb.length() > 0;
            } else {
                // A pending space is given up if it would leave no room for the character after
                // it, so the result never ends in a space. With max 3 and "ab c", sb is "ab", and
                // 2 + 1 >= 3 breaks the loop, giving "ab".
                if (space) { if (sb.length() + 1 >= max) break; sb.append(' '); space = false; }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The player left: drop their per-player state. */
    public static void forget(UUID id) {
        // Clears Messaging's per-player state for the departed player.
        Messaging.forget(id);
    }
}
