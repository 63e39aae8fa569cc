/*
 * Runs every server-side messaging action: each send checks the phone and mute flag (allowed), a
 * per-player token bucket (flooding) and the target thread, then goes through post, which stores
 * the message in PhoneData and pushes a MessagePacket to the chat's online members. Reactions
 * reuse that stored data and go out through patch, while open and convos turn stored chats into
 * the full-thread and inbox packets. Event entries hold raw player ids that render swaps for
 * numbers and names at send time. The only state kept here is the two static throttle maps, keyed
 * by player UUID and cleared only by forget.
 */
package com.valderio.phone.server;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.Numbers;
import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ChatPacket;
import com.valderio.phone.net.MessagePacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.PatchPacket;
import com.valderio.phone.net.SyncPacket;
import com.valderio.phone.net.TypingPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Glue between the client's messaging packets and PhoneData. Every send is checked server-side - phone must exist,
 * player must not be muted, rate must be ok.
 */
public final class Messaging {

    /**
     * Cap passed to tidy for typed text before links and banned words are masked.
     */
    public static final int MAX_TEXT = 200;

    /**
     * Token bucket per player: slot 0 holds the tokens left, slot 1 the millisecond time the last
     * whole refill interval began. Entries are created on first use in flooding.
     */
    private static final Map<UUID, long[]> FLOOD = new HashMap<>();
    /**
     * Time in ms of each player's last accepted typing hint, used to throttle typing to one relay
     * per second.
     */
    private static final Map<UUID, Long> TYPED = new HashMap<>();

    private static final Pattern LINK = Pattern.compile(
            "(?i)\\b(?:https?://|www\\.)\\S+"
                    + "|\\b[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.(?:com|net|org|gg|io|me|xyz|co|th|ly|tv|app|dev|link|site)\\b"
                    + "(?:/\\S*)?");

    /** Sending a text, media or an event: you need a phone, and not be muted. Says why when you can't. */
    public static boolean allowed(ServerPlayer player) {
        // Checked before the mute flag, so a muted player without a phone gets only the no-phone
        // notice.
        if (PhoneService.lacksPhone(player)) {
            PhoneService.notice(player, "isaacphone.notice.no_phone");
            return false;
        }
        if (PhoneData.get(player.f_8924_).profile(player.m_20148_()).muted()) {
            PhoneService.notice(player, "isaacphone.notice.muted");
            return false;
        }
        return true;
    }

    /**
     * Resolve the chat a player is writing into: a group key starting with "g", otherwise the other party's number.
     * Tells the player why when there is none.
     */
    @Nullable
    static PhoneData.Chat target(ServerPlayer player, String thread) {
        PhoneData data = PhoneData.get(player.f_8924_);
        UUID self = player.m_20148_();
        // Keys starting with "g" are group keys and only resolve among this player's chats.
        // Anything else is treated as a phone number.
        if (thread.startsWith("g")) {
            PhoneData.Chat chat = data.resolve(self, thread);
            if (chat == null)
                PhoneService.notice(player, "isaacphone.notice.no_group");
            return chat;
        }
        // The number is normalised with Numbers.clean before the owner lookup, so differently
        // formatted input reaches the same owner.
        UUID other = data.owner(Numbers.clean(thread));
        if (other == null) {
            PhoneService.notice(player, "isaacphone.notice.no_number");
            return null;
        }
        if (other.equals(self)) {
            PhoneService.notice(player, "isaacphone.notice.self");
            return null;
        }
        // The sender is joined before the direct chat between the two UUIDs is fetched.
        data.join(player);
        return data.chat(self, other);
    }

    public static void open(ServerPlayer player, String thread) {
        PhoneData data = PhoneData.get(player.f_8924_);
        UUID self = player.m_20148_();
        PhoneData.Chat chat = data.resolve(self, thread);
        // An unknown thread still gets a reply: an empty ChatPacket with no name or members.
        if (chat == null) {
            Net.toPlayer(player, new ChatPacket(thread, null, false, List.of(), List.of()));
            return;
        }

        boolean directory = PhoneConfig.DIRECTORY.get();
        PhoneData.Profile me = data.profile(self);
        // A line's "from" is an index into this list, and -1 marks the viewer's own lines.
        List<UUID> people = new ArrayList<>();
        // The list is seeded with the current members other than the viewer, or with the other
        // party of a DM.
        if (chat.isGroup()) {
            for (UUID id : chat.members)
                if (!id.equals(self))
                    people.add(id);
        } else {
            people.add(chat.other(self));
        }

        List<ChatPacket.Line> lines = new ArrayList<>();
        for (PhoneData.Msg m : chat.visible(self)) {
            int from = -1;
            if (!m.from().equals(self)) {
                from = people.indexOf(m.from());
                // A sender who is no longer a member is appended, so every line still points at a
                // person. With members [A, B, viewer] and a message from C, who left, people
                // becomes [A, B, C] and from is 2.
                if (from < 0) {
                    people.add(m.from());
                    from = people.size() - 1;
                }
            }
            lines.add(new ChatPacket.Line(m.id(), from, m.time(), m.kind(), render(data, directory, m),
                    chat.counts(m.id()), chat.reaction(m.id(), self)));
        }

        List<ChatPacket.Person> head = new ArrayList<>();
        for (UUID id : people)
            head.add(person(data, me, directory, chat, id));
        // Marked read only after the lines are built, just before the packet goes out.
        data.markRead(chat, self);
        // The name is sent for groups only, and the flag tells the client whether the viewer owns
        // the chat.
        Net.toPlayer(player, new ChatPacket(thread, chat.isGroup() ? chat.name : null,
                self.equals(chat.owner), head, lines));
    }

    public static void send(ServerPlayer player, String thread, String raw) {
        if (!allowed(player))
            return;
        // Order matters: the text is first cut to MAX_TEXT, then links (when configured) and
        // banned words are masked.
        String text = clean(PhoneService.tidy(raw, MAX_TEXT),
                PhoneConfig.BANNED_WORDS.get(), PhoneConfig.BLOCK_LINKS.get());
        // Text that ends up empty returns here, before the bucket is charged.
        if (text.isEmpty())
            return;
        // The flood check runs before the target lookup, so a send to an unknown number still
        // spends a token.
        if (flooding(player.m_20148_())) {
            PhoneService.notice(player, "isaacphone.notice.slow");
            return;
        }
        PhoneData.Chat chat = target(player, thread);
        // kind 0: plain text
        if (chat != null)
            post(player.f_8924_, chat, player.m_20148_(), PhoneData.Msg.TEXT, text);
    }

    /** Drop your location into a thread. */
    public static void place(ServerPlayer player, String thread) {
        if (!allowed(player))
            return;
        // Locations can be turned off in config. The check runs before the bucket so a refusal
        // costs nothing.
        if (!PhoneConfig.PLACES.get()) {
            PhoneService.notice(player, "isaacphone.notice.no_places");
            return;
        }
        if (flooding(player.m_20148_())) {
            PhoneService.notice(player, "isaacphone.notice.slow");
            return;
        }
        PhoneData.Chat chat = target(player, thread);
        if (chat == null)
            return;
        BlockPos pos = player.m_20183_();
        // The dimension and biome ids are written as strings. The biome falls back to an empty
        // string when the lookup yields no key.
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        String biome = player.m_9236_().m_204166_(pos).m_203543_().map(k -> k.m_135782_().toString()).orElse("");
        // kind 2: "x,y,z|dimension|biome"
        post(player.f_8924_, chat, player.m_20148_(), PhoneData.Msg.PLACE,
                pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_() + "|" + dim + "|" + biome);
    }

    /** Drop a contact card for whoever owns the number you typed into the thread. */
    public static void card(ServerPlayer player, String thread, String number) {
        if (!allowed(player))
            return;
        // The number is normalised and validated before the flood check, so malformed numbers
        // never spend a token.
        String shared = Numbers.clean(number);
        if (!Numbers.valid(shared)) {
            PhoneService.notice(player, "isaacphone.notice.bad_number");
            return;
        }
        if (flooding(player.m_20148_())) {
            PhoneService.notice(player, "isaacphone.notice.slow");
            return;
        }
        PhoneData.Chat chat = target(player, thread);
        if (chat == null)
            return;

        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Profile me = data.profile(player.m_20148_());
        UUID owner = data.owner(shared);
        boolean directory = PhoneConfig.DIRECTORY.get();
        boolean self = shared.equals(me.number);

        // Label choice: your own number uses your profile name. Otherwise your saved contact name
        // wins, then the owner's directory name when the directory is on, else "".
        String name = self ? me.name : me.contacts.getOrDefault(shared,
                owner != null && directory ? data.nameOf(owner) : "");
        // The owner id travels only if the sender could already identify it: directory on, own
        // card, or a saved contact. With the directory off and an unsaved number, the id field is
        // blank even when the number is owned.
        boolean linked = owner != null && (directory || self || me.contacts.containsKey(shared));
        // kind 3: "number|label|owner id"
        post(player.f_8924_, chat, player.m_20148_(), PhoneData.Msg.CARD,
                shared + "|" + label(name) + "|" + (linked ? owner.toString() : ""));
    }

    /** Drop one of your own unused photos into a thread. */
    public static void photo(ServerPlayer player, String thread, String raw) {
        if (!allowed(player))
            return;
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Image image = data.image(PhoneService.id(raw));
        // All conditions share one notice: images disabled, unknown id, someone else's image,
        // wrong image kind, or already used.
        if (!Images.enabled() || image == null || !image.owner.equals(player.m_20148_())
                || image.kind != PhoneData.Image.CHAT || image.used) {
            PhoneService.notice(player, "isaacphone.notice.image_bad");
            return;
        }
        if (flooding(player.m_20148_())) {
            PhoneService.notice(player, "isaacphone.notice.slow");
            return;
        }
        PhoneData.Chat chat = target(player, thread);
        if (chat == null)
            return;
        // The image is bound to this chat's key and passed to data.use before posting. The message
        // text is only the image id.
        image.chat = chat.key;
        data.use(image);
        // kind 5: photo id
        post(player.f_8924_, chat, player.m_20148_(), PhoneData.Msg.PHOTO, String.valueOf(image.id));
    }

    /** A tap-reaction on a message; {@code spec} is "messageId:reaction". */
    public static void react(ServerPlayer player, String thread, String spec) {
        if (!allowed(player))
            return;
        // The limit of 2 splits only at the first colon: "12:3" gives message 12 and reaction 3.
        String[] parts = spec.split(":", 2);
        if (parts.length != 2)
            return;
        int reaction = PhoneService.id(parts[1]);
        // Reaction indexes must lie in [0, PhoneData.REACTIONS).
        if (reaction < 0 || reaction >= PhoneData.REACTIONS)
            return;

        PhoneData data = PhoneData.get(player.f_8924_);
        UUID self = player.m_20148_();
        // The thread is resolved directly rather than through target, so reacting never creates a
        // chat and sends no lookup notices.
        PhoneData.Chat chat = data.resolve(self, thread);
        PhoneData.Msg m = chat == null ? null : chat.find(PhoneService.id(parts[0]));
        // kind 4 entries are system events and take no reactions
        if (m == null || m.kind() == PhoneData.Msg.EVENT || !chat.sees(self, m))
            return;
        // The flood check comes after every silent rejection, so ignored reactions cost no token.
        if (flooding(self)) {
            PhoneService.notice(player, "isaacphone.notice.slow");
            return;
        }
        // The value data.react returns is handed to patch as byMine, which forwards it only to the
        // message's author.
        int mine = data.react(chat, m.id(), self, reaction);
        patch(player.f_8924_, chat, m, mine, self);
    }

    /**
     * Push a message's current text, counts and each viewer's own reaction to the members who can see it. The author
     * also learns the new reaction when someone else made it.
     */
    static void patch(MinecraftServer server, PhoneData.Chat chat, PhoneData.Msg m, int byMine, @Nullable UUID actor) {
        PhoneData data = PhoneData.get(server);
        boolean directory = PhoneConfig.DIRECTORY.get();
        int[] counts = chat.counts(m.id());
        String text = render(data, directory, m);
        // The actor's number is always sent, and the actor's name only with the directory on.
        String byNumber = actor == null ? "" : data.numberOf(actor);
        String byLabel = actor == null || !directory ? null : data.nameOf(actor);
        for (UUID id : chat.members) {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            // Offline members and members who cannot see the message are skipped.
            if (sp == null || !chat.sees(id, m))
                continue;
            // Only the author receives byMine, and only when someone else acted. If B reacts to
            // A's message, A gets own=true, while B and the others get -1.
            boolean own = actor != null && m.from().equals(id) && !actor.equals(id);
            // data.thread gives the thread key as this member sees the chat, so one message can go
            // out under a different key to each recipient.
            Net.toPlayer(sp, new PatchPacket(data.thread(chat, id), m.id(), text, counts,
                    chat.reaction(m.id(), id), own ? byMine : -1, byNumber, byLabel, own));
        }
    }

    /** Relay the "is typing" hint to the other participants; never stored, and throttled to once a second. */
    public static void typing(ServerPlayer player, String thread) {
        UUID self = player.m_20148_();
        long now = System.currentTimeMillis();
        Long last = TYPED.get(self);
        // Throttle check: a hint at 1000 ms is relayed, one at 1800 is dropped, and one at 2000
        // passes because the 1000 ms gap is not under 1000.
        if (last != null && now - last < 1000)
            return;
        // The time is recorded before the phone check, so players without a phone are throttled
        // too.
        TYPED.put(self, now);
        if (PhoneService.lacksPhone(player))
            return;

        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Profile me = data.join(player);

        List<UUID> to = new ArrayList<>();
        String about;
        if (thread.startsWith("g")) {
            PhoneData.Chat chat = data.resolve(self, thread);
            if (chat == null)
                return;
            for (UUID id : chat.members)
                if (!id.equals(self))
                    to.add(id);
            about = thread;
        } else {
            UUID other = data.owner(Numbers.clean(thread));
            // A DM hint is dropped when the recipient has blocked the sender's number, matching
            // post's handling of blocked DMs.
            if (other == null || other.equals(self) || data.profile(other).blocked.contains(me.number))
                return;
            to.add(other);
            // DMs are tagged with the sender's number because the recipient's inbox keys a DM by
            // the other party's number, as convos does.
            about = me.number;
        }
        boolean directory = PhoneConfig.DIRECTORY.get();
        for (UUID id : to) {
            ServerPlayer sp = player.f_8924_.m_6846_().m_11259_(id);
            // The sender's name is attached only with the directory on.
            if (sp != null)
                Net.toPlayer(sp, new TypingPacket(about, me.number, directory ? me.name : null));
        }
    }

    /**
     * Needs no phone. An unknown thread is ignored.
     */
    public static void read(ServerPlayer player, String thread) {
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Chat chat = data.resolve(player.m_20148_(), thread);
        if (chat != null)
            data.markRead(chat, player.m_20148_());
    }

    /**
     * Sync is sent even when the thread did not resolve, so the client is refreshed either way.
     */
    public static void clear(ServerPlayer player, String thread) {
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Chat chat = data.resolve(player.m_20148_(), thread);
        if (chat != null)
            data.clear(chat, player.m_20148_());
        PhoneService.sync(player);
    }

    /**
     * Report someone else's message: filed for admins, logged, and announced to online moderators. The reporter gets a
     * toast back; a repeat report of the same message only says so.
     */
    public static void report(ServerPlayer player, String thread, String spec) {
        PhoneData data = PhoneData.get(player.f_8924_);
        UUID self = player.m_20148_();
        PhoneData.Chat chat = data.resolve(self, thread);
        int id = PhoneService.id(spec);
        PhoneData.Msg m = chat == null ? null : chat.find(id);
        // Reports are silently ignored for your own messages, events, and messages you can no
        // longer see.
        if (m == null || m.from().equals(self) || m.kind() == PhoneData.Msg.EVENT || !chat.sees(self, m))
            return;
        // Duplicates are detected by reporter, chat key and message id together.
        if (data.reported(self, chat.key, id)) {
            PhoneService.notice(player, "isaacphone.notice.already_reported");
            return;
        }
        // Non-text kinds are summarised. A card keeps only its first field, the number, so
        // "number|label|owner" becomes "[contact number]".
        String text = switch (m.kind()) {
            case PhoneData.Msg.VOICE -> "[voice message]";
            case PhoneData.Msg.CARD -> "[contact " + m.text().split("\\|", 2)[0] + "]";
            case PhoneData.Msg.PLACE -> "[location]";
            case PhoneData.Msg.LIVE -> "[live location]";
            case PhoneData.Msg.PHOTO -> "[photo #" + m.text() + "]";
            default -> m.text();
        };
        // The report is filed before the reporter's notice and the staff alert.
        data.report(self, m.from(), chat.key, id, text);
        PhoneService.notice(player, "isaacphone.notice.reported");
        alert(player.f_8924_, data.nameOf(self), data.nameOf(m.from()), text);
    }

    /** Tell the log and every online operator or phone admin who reported whom, and for what. */
    static void alert(MinecraftServer server, String reporter, String reported, String detail) {
        IsaacPhone.LOG.info("[phone] {} reported {}: {}", reporter, reported, detail);
        Component note = Component.m_237110_("isaacphone.report.alert", reporter, reported, detail);
        // Online players who pass the level-2 check or Admin.allowed receive the translated alert.
        for (ServerPlayer sp : server.m_6846_().m_11314_())
            if (sp.m_20310_(2) || Admin.allowed(sp))
                sp.m_213846_(note);
    }

    /** Post a message and push the MessagePacket to every member. A DM to someone who blocked the sender reaches only the sender. */
    public static PhoneData.Msg post(MinecraftServer server, PhoneData.Chat chat, UUID from, int kind, String text) {
        PhoneData data = PhoneData.get(server);
        // Blocks apply to DMs only: the recipient has blocked the sender's number.
        boolean muted = !chat.isGroup()
                && data.profile(chat.other(from)).blocked.contains(data.numberOf(from));
        List<PhoneData.Msg> dropped = new ArrayList<>();
        // The fifth argument is false for events and blocked DMs. data.post fills dropped with the
        // entries it pushed out of the history.
        PhoneData.Msg msg = data.post(chat, from, kind, text, kind != PhoneData.Msg.EVENT && !muted, dropped);
        // Messages pushed out of the history take their voice notes (kind 1) and photos (kind 5) with them.
        for (PhoneData.Msg gone : dropped)
            if (gone.kind() == PhoneData.Msg.VOICE)
                Notes.delete(server, chat, gone.id());
            else if (gone.kind() == PhoneData.Msg.PHOTO)
                Images.delete(server, PhoneService.id(gone.text()));

        boolean directory = PhoneConfig.DIRECTORY.get();
        for (UUID id : chat.members) {
            // For a blocked DM only the sender gets the packet, so the sender still sees the
            // message as sent.
            if (muted && !id.equals(from))
                continue;
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp != null)
                Net.toPlayer(sp, packet(data, directory, chat, id, msg));
        }
        // Only plain text is logged when logging is enabled, showing the group name or the
        // recipient's name.
        if (PhoneConfig.LOG_MESSAGES.get() && kind == PhoneData.Msg.TEXT)
            IsaacPhone.LOG.info("[phone] {} -> {}: {}", data.nameOf(from),
                    chat.isGroup() ? chat.name : data.nameOf(chat.other(from)), text);
        return msg;
    }

    /** Drop a system entry (kind 4) in a thread: "type|actor|other|label". */
    static void event(MinecraftServer server, PhoneData.Chat chat, UUID actor, String type, @Nullable UUID other,
                      String label) {
        // A null other leaves an empty field: event(..., "join", A, null, "x") stores "join|<A's
        // uuid>||x".
        post(server, chat, actor, PhoneData.Msg.EVENT,
                type + "|" + actor + "|" + (other == null ? "" : other) + "|" + label);
    }

    private static MessagePacket packet(PhoneData data, boolean directory, PhoneData.Chat chat, UUID to,
                                        PhoneData.Msg msg) {
        PhoneData.Profile me = data.profile(to);
        // Own messages use from -1. Others use 0, the one person carried alongside a group
        // message.
        boolean own = msg.from().equals(to);
        String view = data.thread(chat, to);
        ChatPacket.Line line = new ChatPacket.Line(msg.id(), own ? -1 : 0, msg.time(), msg.kind(),
                render(data, directory, msg));
        // Group messages carry the group name plus the sender as a person, except on the sender's
        // own copy.
        if (chat.isGroup())
            return new MessagePacket(view, chat.name, null, own ? null : person(data, me, directory, chat, msg.from()),
                    own, line);

        UUID other = chat.other(to);
        String number = data.numberOf(other);
        // In a DM the other party's name goes only with the directory on, and their UUID only when
        // reveal allows it.
        return new MessagePacket(view, directory ? data.nameOf(other) : null,
                PhoneService.reveal(me, directory, number) ? other : null, null, own, line);
    }

    static ChatPacket.Person person(PhoneData data, PhoneData.Profile viewer, boolean directory,
                                    PhoneData.Chat chat, UUID id) {
        String number = data.numberOf(id);
        // The number is always included, the name only with the directory, and the id only when
        // reveal allows it. The flags say whether the person is still a member and whether they
        // own the chat.
        return new ChatPacket.Person(number, directory ? data.nameOf(id) : null,
                PhoneService.reveal(viewer, directory, number) ? id : null,
                chat.members.contains(id), id.equals(chat.owner));
    }

    /**
     * Event entries carry player ids; each is swapped for its number and, with the directory on, its name. Other kinds
     * pass through as they are.
     */
    static String render(PhoneData data, boolean directory, PhoneData.Msg msg) {
        if (msg.kind() != PhoneData.Msg.EVENT)
            return msg.text();
        // The limit of 4 keeps any pipes inside the label as part of the last field.
        String[] part = msg.text().split("\\|", 4);
        StringBuilder out = new StringBuilder(part[0]);
        // Slots 1 and 2 each expand to number|name, so the result always has six fields. With the
        // directory on, "kick|<A>|<B>|Spam" becomes "kick|numA|nameA|numB|nameB|Spam". With it off
        // the names are blank, and a missing or unreadable id gives "||".
        for (int s = 1; s <= 2; s++) {
            UUID id = s < part.length ? uuid(part[s]) : null;
            out.append('|').append(id == null ? "" : data.numberOf(id));
            out.append('|').append(id == null || !directory ? "" : data.nameOf(id));
        }
        return out.append('|').append(part.length > 3 ? part[3] : "").toString();
    }

    /** Your side of the inbox, newest first, as a sync snapshot. */
    static List<SyncPacket.Convo> convos(PhoneData data, PhoneData.Profile me, boolean directory) {
        List<SyncPacket.Convo> out = new ArrayList<>();
        UUID self = me.id;
        for (PhoneData.Chat chat : data.chatsOf(self)) {
            PhoneData.Msg last = chat.last(self);
            if (last == null)
                // Nothing visible to this player yet.
                continue;

            boolean own = last.from().equals(self);
            String text = render(data, directory, last);
            // Group rows use the chat key, and show the last sender's number and name only for
            // someone else's message.
            if (chat.isGroup()) {
                String number = own ? "" : data.numberOf(last.from());
                String name = own || !directory ? null : data.nameOf(last.from());
                out.add(new SyncPacket.Convo(chat.key, chat.name, null, text, last.kind(), number, name,
                        last.time(), own, chat.unread(self)));
            } else {
                // DM rows are keyed by the other party's number, the same key typing uses.
                UUID other = chat.other(self);
                String number = data.numberOf(other);
                out.add(new SyncPacket.Convo(number, directory ? data.nameOf(other) : null,
                        PhoneService.reveal(me, directory, number) ? other : null, text, last.kind(), "", null,
                        last.time(), own, chat.unread(self)));
            }
        }
        // Sorted by the last visible message's time, descending.
        out.sort(Comparator.comparingLong(SyncPacket.Convo::time).reversed());
        return out;
    }

    /**
     * Blank out links (when asked) and banned words. Words are masked case-insensitively, also inside longer words.
     * Empty list / false are a no-op.
     */
    public static String clean(String text, List<? extends String> words, boolean blockLinks) {
        // Links are masked first, then each banned word in turn on the already masked text.
        String out = blockLinks ? LINK.matcher(text).replaceAll("***") : text;
        for (String banned : words) {
            String word = banned.trim();
            if (word.isEmpty())
                continue;

            // Pattern.quote makes regex characters in a word literal, and UNICODE_CASE extends
            // case folding beyond ASCII. With "bad" banned, "BADge" becomes "***ge".
            Matcher m = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                    .matcher(out);
            StringBuilder masked = new StringBuilder();
            // Each match becomes one star per character, so length is kept. Stars hold no $ or
            // backslash, so appendReplacement inserts them literally.
            while (m.find())
                m.appendReplacement(masked, "*".repeat(m.group().length()));
            m.appendTail(masked);
            out = masked.toString();
        }
        return out;
    }

    /**
     * Clean up a name for a contact card: trimmed to 32, banned words masked, and no pipe, since the card travels as
     * "number|label|owner".
     */
    static String label(String raw) {
        // Link blocking is off here, and any pipe becomes a slash so the card's fields cannot
        // shift.
        return clean(PhoneService.tidy(raw, 32), PhoneConfig.BANNED_WORDS.get(), false)
                .replace('|', '/');
    }

    /**
     * Token bucket keyed by player: up to the configured burst at once, refilled one every
     * {@code 60000 / per-minute} ms. Returns true when the player has run out.
     */
    static boolean flooding(UUID player) {
        long now = System.currentTimeMillis();
        int burst = PhoneConfig.BURST.get();
        // Milliseconds per token. For example, 20 per minute gives 3000.
        long interval = 60_000L / PhoneConfig.PER_MINUTE.get();
        // A first-time player starts with a full bucket, with the refill clock at now.
        long[] b = FLOOD.computeIfAbsent(player, k -> new long[] { burst, now });
        // Whole elapsed intervals are added as tokens, capped at burst.
        b[0] = Math.min(burst, b[0] + (now - b[1]) / interval);
        // The refill clock advances by whole intervals only, keeping the leftover. With interval
        // 3000, last 0 and now 7000, two tokens are added and the clock moves to 6000, so the next
        // token is due at 9000.
        b[1] = now - (now - b[1]) % interval;
        // An empty bucket reports flooding without going negative.
        if (b[0] <= 0)
            return true;
        b[0]--;
        return false;
    }

    @Nullable
    private static UUID uuid(String in) {
        // Empty or malformed ids give null, which render prints as blank fields.
        if (in.isEmpty())
            return null;
        try {
            return UUID.fromString(in);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Drop throttle state for a player. */
    public static void forget(UUID player) {
        // Without this, both maps keep an entry for every player ever throttled.
        FLOOD.remove(player);
        TYPED.remove(player);
    }

    private Messaging() {
    }
}
