package com.valderio.phone.server;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.Numbers;
import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.AdminPacket;
import com.valderio.phone.net.Net;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.common.ForgeConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * The in-phone Admin app. Admins read the report inbox, mute or unmute players, dismiss reports, delete posts and photos,
 * manage service lines and player numbers, and change the live server settings.
 *
 * <p>Who is an admin: anyone whose username or UUID is in the admins list of the config. Every action here checks this
 * again, so a hand-crafted packet from a non-admin does nothing.
 */
public final class Admin {
    /** How long a change may wait in memory before the config is written to disk. */
    private static final long SAVE_DELAY = 1000;

    /** How many players the app's directory lists; muted players are always listed as well. */
    private static final int PLAYERS = 300;

    /** What a player name may look like: the letters, digits, and underscores Minecraft itself allows. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    /** When an edit last reached memory, so it can be saved later; {@code 0} means nothing is waiting. */
    private static long changedAt;

    /** The written form of a UUID, so a UUID can be told from a name before it is stored. */
    private static final Pattern UUID_TEXT = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /** One setting: its key (written into the packet), its group on the phone, the config value, and how much it may hold. */
    private record Entry(String key, int group, ForgeConfigSpec.ConfigValue<?> value, int most) {}

    /** Every live setting the phone can change. */
    private static final List<Entry> ENTRIES = List.of(
            new Entry("requirePhoneItem", 0, PhoneConfig.NEED_PHONE, 0),
            new Entry("onlinePlayerList", 0, PhoneConfig.DIRECTORY, 0),
            new Entry("ringSeconds", 0, PhoneConfig.RING_SECONDS, 0),
            new Entry("allowGames", 0, PhoneConfig.GAMES, 0),
            new Entry("maxCallSize", 1, PhoneConfig.MAX_CALL, 0),
            new Entry("roomMicRange", 1, PhoneConfig.ROOM_RANGE, 0),
            new Entry("voicemailSeconds", 1, PhoneConfig.VOICEMAIL_SECONDS, 0),
            new Entry("voicemailsPerPlayer", 1, PhoneConfig.VOICEMAILS, 0),
            new Entry("allowVideo", 1, PhoneConfig.VIDEO, 0),
            new Entry("videoFps", 1, PhoneConfig.VIDEO_FPS, 0),
            new Entry("videoFrameKB", 1, PhoneConfig.VIDEO_KB, 0),
            new Entry("messagesPerChat", 2, PhoneConfig.CHAT_LIMIT, 0),
            new Entry("maxGroupSize", 2, PhoneConfig.GROUP_SIZE, 0),
            new Entry("voiceMessageSeconds", 2, PhoneConfig.NOTE_SECONDS, 0),
            new Entry("shareLocation", 2, PhoneConfig.PLACES, 0),
            new Entry("logMessages", 2, PhoneConfig.LOG_MESSAGES, 0),
            new Entry("messageBurst", 3, PhoneConfig.BURST, 0),
            new Entry("messagesPerMinute", 3, PhoneConfig.PER_MINUTE, 0),
            new Entry("blockLinks", 3, PhoneConfig.BLOCK_LINKS, 0),
            new Entry("bannedWords", 3, PhoneConfig.BANNED_WORDS, 200),
            new Entry("pinkBird", 4, PhoneConfig.BIRD, 0),
            new Entry("allowImages", 4, PhoneConfig.IMAGES, 0),
            new Entry("maxImageKB", 4, PhoneConfig.IMAGE_KB, 0),
            new Entry("postsKept", 4, PhoneConfig.POSTS, 0),
            new Entry("uploadsPerHour", 4, PhoneConfig.UPLOADS, 0),
            new Entry("admins", 5, PhoneConfig.ADMINS, 50));

    // -------------------------------------------------------------------------------------------------------------------
    // Who is an admin
    // -------------------------------------------------------------------------------------------------------------------

    /** Whether a player may use the Admin app: named, by username or UUID, in the admins list. */
    public static boolean allowed(ServerPlayer player) {
        return listed(player.m_36316_().getName(), player.m_20148_());
    }

    /** Whether a name or UUID is in the admins list. */
    public static boolean listed(String name, UUID id) {
        for (String entry : PhoneConfig.ADMINS.get()) {
            String admin = entry.trim();
            // Entries are trimmed and compared ignoring case, so a UUID typed in capitals in the
            // config still matches the lowercase form of the player's id.
            if (admin.equalsIgnoreCase(name) || admin.equalsIgnoreCase(id.toString())) {
                return true;
            }
        }
        return false;
    }

    /** Gatekeeper for every action below: a non-admin gets a notice, and nothing else happens. */
    private static boolean check(ServerPlayer player) {
        if (allowed(player)) {
            return true;
        }
        PhoneService.notice(player, "isaacphone.notice.not_admin");
        return false;
    }

    // -------------------------------------------------------------------------------------------------------------------
    // The pane
    // -------------------------------------------------------------------------------------------------------------------

    /** Opens the Admin app by sending the admin a snapshot of everything it shows. */
    public static void open(ServerPlayer player) {
        if (check(player)) {
            Net.toPlayer(player, snapshot(player.f_8924_));
        }
    }

    /** Everything the Admin app shows: the settings, the report inbox (newest first, capped), the players and the service lines. */
    public static AdminPacket snapshot(MinecraftServer server) {
        List<AdminPacket.Setting> settings = new ArrayList<>();
        for (Entry e : ENTRIES) {
            settings.add(setting(e));
        }

        PhoneData data = PhoneData.get(server);
        List<AdminPacket.Report> reports = new ArrayList<>();
        List<PhoneData.Report> filed = data.reports();
        // Walks the stored reports from the end, so the last filed comes first, and stops after
        // 50.
        for (int i = filed.size() - 1; i >= 0 && reports.size() < 50; i--) {
            PhoneData.Report r = filed.get(i);
            reports.add(new AdminPacket.Report(r.id(), r.time(), data.nameOf(r.reporter()), data.nameOf(r.sender()),
                    r.sender(), Bird.isPost(r), r.msg(), r.text()));
        }

        // Make sure every online player has a profile, and remember who is online.
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Joining first gives a brand-new player a profile, so they show up in the list on
            // their first visit.
            data.join(p);
            online.add(p.m_20148_());
        }
        List<PhoneData.Profile> known = new ArrayList<>();
        for (PhoneData.Profile profile : data.profiles()) {
            // Profiles with no name are left out of the list.
            if (!profile.name.isEmpty()) {
                known.add(profile);
            }
        }
        // Online players first; offline ones by when they were last seen, most recent first; then by name.
        known.sort((a, b) -> {
            boolean ao = online.contains(a.id);
            boolean bo = online.contains(b.id);
            if (ao != bo) {
                return ao ? -1 : 1;
            }
            // Last-seen times order only offline players. Online players fall through to name
            // order.
            if (!ao && a.seen != b.seen) {
                return Long.compare(b.seen, a.seen);
            }
            return a.name.compareToIgnoreCase(b.name);
        });
        List<AdminPacket.Player> players = new ArrayList<>();
        for (int i = 0; i < known.size(); i++) {
            PhoneData.Profile profile = known.get(i);
            // Past the first PLAYERS rows only muted players are added, so the list can be longer
            // than PLAYERS, and a mute is never hidden.
            if (i < PLAYERS || profile.muted()) {
                players.add(player(data, profile));
            }
        }

        // The service lines, with their account, their staff, and the name of any player already holding their number.
        List<AdminPacket.Service> services = new ArrayList<>();
        for (Services.Service s : Services.all()) {
            PhoneData.Account account = data.serviceAccount(s.duty());
            // Names the player already holding this line's number, so the screen can show the
            // clash.
            java.util.UUID clash = data.owner(s.number());
            services.add(new AdminPacket.Service(s.number(), s.duty(), s.name(),
                    account == null ? "" : account.user, new ArrayList<>(data.staff(s.duty())),
                    clash == null ? "" : data.nameOf(clash)));
        }

        return new AdminPacket(settings, reports, players, services);
    }

    /** One row of the player list. */
    private static AdminPacket.Player player(PhoneData data, PhoneData.Profile profile) {
        PhoneData.Account account = data.accountOf(profile.id);
        // Marked if either the profile or the account has a photo.
        boolean photo = profile.photo > 0 || (account != null && account.photo > 0);
        return new AdminPacket.Player(profile.id, profile.name, profile.number,
                profile.muted() ? profile.mutedUntil : 0, account == null ? "" : account.user, photo,
                profile.seen);
    }

    /** A setting as the screen draws it: a switch, a stepper with its own limits, or a list with its own limit. */
    private static AdminPacket.Setting setting(Entry e) {
        if (e.value() instanceof ForgeConfigSpec.BooleanValue toggle) {
            // Kind 0 is a switch: its value is 1 or 0, within limits 0 to 1.
            return new AdminPacket.Setting(e.key(), e.group(), AdminPacket.TOGGLE, toggle.get() ? 1 : 0, 0, 1, List.of());
        }
        if (e.value() instanceof ForgeConfigSpec.IntValue number) {
            int[] range = PhoneConfig.range(number);
            return new AdminPacket.Setting(e.key(), e.group(), AdminPacket.NUMBER, number.get(), range[0], range[1], List.of());
        }
        List<String> list = strings(e);
        // Kind 2 is a list: its value is the item count, and its upper limit is the entry's own
        // limit.
        return new AdminPacket.Setting(e.key(), e.group(), AdminPacket.LIST, list.size(), 0, e.most(), list);
    }

    /**
     * Keys match exactly, case included; an unknown key gives null.
     */
    private static @Nullable Entry entry(String key) {
        for (Entry e : ENTRIES) {
            if (e.key().equals(key)) {
                return e;
            }
        }
        return null;
    }

    /** Reads a string-list setting out of the config. */
    @SuppressWarnings("unchecked")
    private static List<String> strings(Entry e) {
        List<String> out = new ArrayList<>();
        // A value that is not a list reads as empty.
        if (e.value().get() instanceof List<?> list) {
            for (Object o : list) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    // -------------------------------------------------------------------------------------------------------------------
    // The settings
    // -------------------------------------------------------------------------------------------------------------------

    /**
     * Sets one setting from what was typed: true or false on a switch, a number on a stepper (clamped into its limits).
     * List settings are not changed here.
     */
    public static void set(ServerPlayer player, String key, String raw) {
        if (!check(player)) {
            return;
        }
        Entry e = entry(key);
        if (e == null) {
            return;
        }
        if (e.value() instanceof ForgeConfigSpec.BooleanValue toggle) {
            // Anything other than "true", ignoring case, turns the switch off.
            toggle.set(Boolean.parseBoolean(raw.trim()));
        } else if (e.value() instanceof ForgeConfigSpec.IntValue number) {
            int[] range = PhoneConfig.range(number);
            // A negative result is ignored rather than clamped up to the lower limit, so nothing
            // changes.
            int value = PhoneService.id(raw);
            if (value < 0) {
                return;
            }
            number.set(Mth.m_14045_(value, range[0], range[1]));
        } else {
            return;
        }
        saved(player, key);
    }

    /** Adds one item to a list setting, unless it is invalid, already there, or the list is full. */
    public static void add(ServerPlayer player, String key, String raw) {
        if (!check(player)) {
            return;
        }
        Entry e = entry(key);
        // Only list settings have a non-zero limit, so add and remove never touch a switch or a
        // stepper.
        if (e == null || e.most() == 0) {
            return;
        }
        String item = item(key, raw);
        if (item == null) {
            PhoneService.notice(player, "isaacphone.notice.admin_bad");
            return;
        }
        List<String> list = strings(e);
        // Duplicates are found ignoring case, and this check comes before the size check, so
        // re-adding an item to a full list fails silently with no notice.
        if (list.stream().anyMatch(s -> s.equalsIgnoreCase(item))) {
            return;
        }
        if (list.size() >= e.most()) {
            PhoneService.notice(player, "isaacphone.notice.admin_full");
            return;
        }
        list.add(item);
        store(e, list);
        saved(player, key);
    }

    /** Takes one item off a list setting. */
    public static void remove(ServerPlayer player, String key, String raw) {
        if (!check(player)) {
            return;
        }
        Entry e = entry(key);
        if (e == null || e.most() == 0) {
            return;
        }
        String item = raw.trim();
        // An admin may not remove themselves from the admins list.
        if (key.equals("admins") && (item.equalsIgnoreCase(player.m_36316_().getName())
                || item.equalsIgnoreCase(player.m_20149_()))) {
            PhoneService.notice(player, "isaacphone.notice.admin_self");
            return;
        }
        List<String> list = strings(e);
        // Every match is removed, ignoring case and surrounding spaces. If nothing matched,
        // nothing is stored or logged.
        if (!list.removeIf(s -> s.trim().equalsIgnoreCase(item))) {
            return;
        }
        store(e, list);
        saved(player, key);
    }

    /**
     * An item as it would be kept, or {@code null} if it is not valid for the list: a banned word of 1 to 32 characters,
     * or an admin given as a player name or UUID.
     */
    static @Nullable String item(String key, String raw) {
        String s = raw.trim();
        return switch (key) {
            // Either a 3 to 16 character player name or a full UUID, kept as typed.
            case "admins" -> NAME.matcher(s).matches() || UUID_TEXT.matcher(s).matches() ? s : null;
            // After trimming, 1 to 32 characters.
            case "bannedWords" -> s.isEmpty() || s.length() > 32 ? null : s;
            default -> null;
        };
    }

    private static void store(Entry e, List<String> list) {
        // This changes only the value in memory; writing it to disk happens through touch and a
        // later tick or flush.
        ((ForgeConfigSpec.ConfigValue<List<? extends String>>) e.value()).set(list);
    }

    /** After a change: mark it for saving, log it, refresh online players, and send the admin a fresh snapshot. */
    private static void saved(ServerPlayer player, String key) {
        touch();
        IsaacPhone.LOG.info("[phone] {} changed {} from the Admin app",
                player.m_36316_().getName(), key);
        // Only a change to the online player list needs the fuller sync for every player.
        refresh(player.f_8924_, key.equals("onlinePlayerList"));
        Net.toPlayer(player, snapshot(player.f_8924_));
    }

    /** Marks the config as changed, so a later tick writes it out. */
    public static void touch() {
        // Each edit restarts the wait, so a run of edits is written once, SAVE_DELAY after the
        // last one.
        changedAt = System.currentTimeMillis();
    }

    /** Writes pending changes out once they are {@link #SAVE_DELAY} old. */
    public static void tick() {
        // A zero changedAt means nothing is pending, so an idle tick does nothing.
        if (changedAt != 0 && System.currentTimeMillis() - changedAt >= SAVE_DELAY) {
            flush();
        }
    }

    /** Writes pending changes at once. */
    public static void flush() {
        if (changedAt == 0) {
            return;
        }
        // Cleared before writing, so if the write throws it is not tried again on later ticks
        // until another change marks it.
        changedAt = 0;
        PhoneConfig.SPEC.save();
    }

    /** Resends the phone state to every online player, and optionally syncs them as well. */
    public static void refresh(MinecraftServer server, boolean sync) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            PhoneService.hello(p);
            if (sync) {
                PhoneService.sync(p);
            }
        }
    }

    // -------------------------------------------------------------------------------------------------------------------
    // Acting on reports
    // -------------------------------------------------------------------------------------------------------------------

    /** Posts an announcement through {@link News}; the admin is told only if it was posted. */
    public static void announce(ServerPlayer player, String from, String text) {
        if (!check(player)) {
            return;
        }
        if (!News.post(player.f_8924_, from, text)) {
            return;
        }
        PhoneService.notice(player, "isaacphone.notice.announced");
    }

    public static void unannounce(ServerPlayer player, String raw) {
        if (check(player)) {
            News.delete(player.f_8924_, PhoneService.id(raw));
        }
    }

    /**
     * Mutes, or unmutes, by UUID. Minutes of zero unmutes; otherwise at most a week from now.
     */
    public static void mute(ServerPlayer player, String rawId, String rawMinutes) {
        if (!check(player)) {
            return;
        }
        UUID id = uuid(rawId);
        if (id == null) {
            return;
        }
        // 10080 minutes is one week.
        int minutes = Mth.m_14045_(PhoneService.id(rawMinutes), 0, 10080);
        PhoneData data = PhoneData.get(player.f_8924_);
        // 0 as the end time means not muted.
        data.mute(id, minutes > 0 ? System.currentTimeMillis() + minutes * 60_000L : 0);
        IsaacPhone.LOG.info("[phone] {} {} {} from the Admin app", player.m_36316_().getName(),
                minutes > 0 ? "muted" : "unmuted", data.nameOf(id));
        Net.toPlayer(player, snapshot(player.f_8924_));
    }

    /** Clears one report out of the inbox. */
    public static void dismiss(ServerPlayer player, String raw) {
        if (!check(player)) {
            return;
        }
        PhoneData.get(player.f_8924_).removeReport(PhoneService.id(raw));
        Net.toPlayer(player, snapshot(player.f_8924_));
    }

    /** Clears the whole inbox. */
    public static void clearReports(ServerPlayer player) {
        if (!check(player)) {
            return;
        }
        PhoneData.get(player.f_8924_).clearReports();
        Net.toPlayer(player, snapshot(player.f_8924_));
    }

    /** Deletes a post; the admin is told if it was already gone. */
    public static void deletePost(ServerPlayer player, String raw) {
        if (!check(player)) {
            return;
        }
        if (!Bird.remove(player.f_8924_, PhoneService.id(raw))) {
            PhoneService.notice(player, "isaacphone.notice.post_gone");
        }
        Net.toPlayer(player, snapshot(player.f_8924_));
    }

    /** Clears a player's profile photo, face and Bird photo. */
    public static void resetPhoto(ServerPlayer player, String raw) {
        if (!check(player)) {
            return;
        }
        UUID id = uuid(raw);
        if (id == null) {
            return;
        }
        Images.clearPhoto(player.f_8924_, id);
        Images.clearFace(player.f_8924_, id);
        Bird.clearPhoto(player.f_8924_, id);
        Net.toPlayer(player, snapshot(player.f_8924_));
    }

    // -------------------------------------------------------------------------------------------------------------------
    // Numbers and lines
    // -------------------------------------------------------------------------------------------------------------------

    /**
     * Adds a service line, or changes the one at {@code rawOld}, from {@code number|name}. The input is checked here
     * again, whatever the screen already checked.
     */
    public static void saveService(ServerPlayer player, String rawOld, String raw) {
        if (!check(player)) {
            return;
        }
        // A limit of -1 keeps trailing empty fields, so "5550100|" gives two parts with an empty
        // name and is rejected for that. Input with no "|" or with more than one gives a part
        // count other than two and is rejected too.
        String[] parts = raw.split("\\|", -1);
        String number = parts.length == 2 ? Numbers.clean(parts[0]) : "";
        String name = parts.length == 2 ? Messaging.label(parts[1]) : "";
        if (name.length() > Services.NAME) {
            // Cut to 32 characters, then trimmed again so the cut leaves no trailing space.
            name = name.substring(0, Services.NAME).trim();
        }
        // Cleaning may only drop dashes and outer spaces: if it dropped any other character, the
        // lengths differ and the input is rejected instead of being quietly changed. For example,
        // "555-0100" is 7 characters without its dash and must clean to 7 characters.
        if (!Numbers.valid(number) || number.length() != parts[0].trim().replace("-", "").length()
                || name.isEmpty()) {
            PhoneService.notice(player, "isaacphone.notice.admin_bad");
            return;
        }
        List<Services.Service> list = new ArrayList<>(Services.all());
        // If rawOld matches no line, this is null and the input is saved as a new line.
        Services.Service old = rawOld.isEmpty() ? null : Services.find(Numbers.clean(rawOld));
        // No two service lines may share a number.
        for (Services.Service s : list) {
            // The line being edited is skipped, so it may keep its own number.
            if (s.number().equals(number) && !s.equals(old)) {
                PhoneService.notice(player, "isaacphone.notice.service_taken");
                return;
            }
        }
        // A new number for a service line may not be one a player already holds.
        PhoneData data = PhoneData.get(player.f_8924_);
        // Checked only when the number is new or changed, so renaming a line never fails here.
        if ((old == null || !old.number().equals(number)) && data.owner(number) != null) {
            PhoneService.notice(player, "isaacphone.notice.number_player");
            return;
        }
        // The limit of 20 applies only to new lines; editing a line is always allowed when the
        // list is full.
        if (old == null && list.size() >= Services.MOST) {
            PhoneService.notice(player, "isaacphone.notice.admin_full");
            return;
        }
        Services.Service made = new Services.Service(number,
                old != null ? old.duty() : Services.duty(name, number), name);
        if (old != null) {
            list.set(list.indexOf(old), made);
        } else {
            list.add(made);
        }
        Services.store(list);
        Bird.rename(player.f_8924_, made);
        saved(player, "services");
    }

    public static void deleteService(ServerPlayer player, String raw) {
        if (!check(player)) {
            return;
        }
        Services.Service service = Services.find(Numbers.clean(raw));
        if (service == null) {
            return;
        }
        List<Services.Service> list = new ArrayList<>(Services.all());
        list.remove(service);
        Services.store(list);
        // The deleted line's staff entries go with it.
        PhoneData.get(player.f_8924_).dropStaff(service.duty());
        saved(player, "services");
    }

    /** Puts a known player on a service line's staff, or takes them off it. */
    public static void staff(ServerPlayer player, String rawNumber, String rawId, boolean on) {
        if (!check(player)) {
            return;
        }
        Services.Service service = Services.find(Numbers.clean(rawNumber));
        UUID id = uuid(rawId);
        PhoneData data = PhoneData.get(player.f_8924_);
        // Only players with a known name can be put on staff.
        if (service == null || id == null || data.nameOf(id).isEmpty()) {
            return;
        }
        // Logs and refreshes the target only when the staff actually changed. The snapshot below
        // is sent either way.
        if (data.setStaff(service.duty(), id, on)) {
            IsaacPhone.LOG.info("[phone] {} {} {} {} from the Admin app",
                    player.m_36316_().getName(), on ? "put" : "took", data.nameOf(id),
                    (on ? "on " : "off ") + service.name());
            // An online target gets fresh phone state at once. An offline one gets nothing here.
            ServerPlayer target = player.f_8924_.m_6846_().m_11259_(id);
            if (target != null) {
                PhoneService.hello(target);
            }
        }
        Net.toPlayer(player, snapshot(player.f_8924_));
    }

    /** Gives a player a new phone number, if it is valid, not a service line's, and not taken. */
    public static void number(ServerPlayer player, String rawId, String raw) {
        if (!check(player)) {
            return;
        }
        UUID id = uuid(rawId);
        String number = Numbers.clean(raw);
        // The same length rule as for service numbers: only dashes and outer spaces may be
        // dropped.
        if (id == null || !Numbers.valid(number)
                || number.length() != raw.trim().replace("-", "").length()) {
            PhoneService.notice(player, "isaacphone.notice.bad_number");
            return;
        }
        // A player may not take a service line's number.
        if (Services.find(number) != null) {
            PhoneService.notice(player, "isaacphone.notice.number_service");
            return;
        }
        // A false result means another player holds the number.
        if (!PhoneData.get(player.f_8924_).setNumber(id, number)) {
            PhoneService.notice(player, "isaacphone.notice.number_taken");
            return;
        }
        ServerPlayer target = player.f_8924_.m_6846_().m_11259_(id);
        if (target != null) {
            PhoneService.hello(target);
        }
        Net.toPlayer(player, snapshot(player.f_8924_));
    }

    /**
     * Malformed text gives null rather than an exception.
     */
    private static @Nullable UUID uuid(String raw) {
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private Admin() {}
}
