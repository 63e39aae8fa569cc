package com.valderio.phone.server;

import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.BirdPacket;
import com.valderio.phone.net.Net;

import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Bird, the phone's public feed. */
public final class Bird {

    /**
     * Post text is cut to this many characters before the word and link filter runs.
     */
    public static final int MAX_TEXT = 200;
    public static final int MAX_NAME = 24;
    public static final int MAX_USER = 15;
    /** How many posts may stay pinned to the top of the front page. */
    public static final int PINS = 3;

    /**
     * Feeds ask for one post more than this, only to learn whether an older page exists.
     */
    private static final int PAGE = 15;
    /**
     * Tag stored with every report on a post; isPost tells Bird reports apart by it.
     */
    private static final String CHAT = "bird";
    /** Handles: 3 to 15 lowercase letters, digits or underscores. */
    private static final Pattern USER = Pattern.compile("[a-z0-9_]{3,15}");

    public static boolean enabled() { return PhoneConfig.BIRD.get(); }

    /** The account a player posts as; without one, the player gets a notice. */
    @Nullable
    private static PhoneData.Account account(ServerPlayer player) {
        PhoneData.Account account = PhoneData.get(player.f_8924_).accountOf(player.m_20148_());
        if (account == null) PhoneService.notice(player, "isaacphone.notice.bird_account");
        return account;
    }

    /**
     * The Bird account of a service, found by duty title and created on first
     * use. It borrows the service's name (see {@link #rename}).
     */
    @Nullable
    static PhoneData.Account serviceAccount(net.minecraft.server.MinecraftServer server, Services.Service service) {
        PhoneData data = PhoneData.get(server);
        PhoneData.Account existing = data.serviceAccount(service.duty());
        if (existing != null) return existing;

        // Handle from the duty title: lowercase, only a-z, 0-9 and _, at most 12 characters so a
        // numeric suffix still fits in 15. For example, "Fire Chief!" gives "firechief".
        String base = service.duty().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        if (base.length() > MAX_USER - 3) base = base.substring(0, MAX_USER - 3);
        // A title with fewer than 3 usable characters, or one that only spells "service" plus the
        // number, uses the service number instead.
        if (base.length() < 3 || base.equals("service" + service.number())) base = service.number();
        String user = base;
        int n = 2;
        while (data.accountNamed(user) != null) user = base + (n++);
        return data.createServiceAccount(service.duty(), user, service.name());
    }

    /** Names a service's account after the service. */
    static void rename(net.minecraft.server.MinecraftServer server, Services.Service service) {
        PhoneData data = PhoneData.get(server);
        PhoneData.Account account = data.serviceAccount(service.duty());
        // Nothing to do without an account or when the name already matches, so no card goes out.
        if (account == null || account.name.equals(service.name())) return;
        data.renameAccount(account, account.user, service.name());
        changed(server, account);
    }

    /** The service behind an account, if it is an official one. */
    @Nullable
    private static Services.Service serviceOf(@Nullable PhoneData.Account account) {
        if (account == null || account.service.isEmpty()) return null;
        return Services.byDuty(account.service);
    }

    /** Whether {@code viewer} may delete or pin posts for this account: not theirs, but theirs to run. */
    private static boolean manages(net.minecraft.server.MinecraftServer server, UUID viewer, @Nullable PhoneData.Account account) {
        Services.Service service = serviceOf(account);
        // A player is looked up only for official accounts. An offline viewer never manages
        // anything.
        ServerPlayer staffer = service == null ? null : server.m_6846_().m_11259_(viewer);
        return staffer != null && Services.onDuty(staffer, service);
    }

    /** A new post or reply, from the account the player is posting as. */
    public static void post(ServerPlayer player, String spec, String rawText) {
        // Packet kinds used below: 0 feed, 1 author, 2 thread, 3 new post, 4 updated post, 5 post
        // gone, 6 reply notice, 7 profile card.
        if (!enabled() || !Messaging.allowed(player)) return;
        MinecraftServer server = player.f_8924_;

        // parent:image:service — a third part posts as that service's account.
        String[] ids = spec.split(":", -1);
        String serviceParam = ids.length > 2 ? ids[2] : "";
        PhoneData.Account account;
        if (serviceParam.isEmpty()) {
            account = account(player);            // posts as themselves
        } else {
            Services.Service service = Services.as(player, serviceParam);
            if (service == null) { PhoneService.notice(player, "isaacphone.notice.not_staff"); return; }
            account = serviceAccount(server, service);
        }
        if (account == null) return;
        UUID me = player.m_20148_();

        // Anything below zero counts as no parent, making the post top-level.
        int replyTo = Math.max(0, PhoneService.id(ids[0]));
        int imageId = ids.length > 1 ? Math.max(0, PhoneService.id(ids[1])) : 0;
        String text = Messaging.clean(PhoneService.tidy(rawText, MAX_TEXT), PhoneConfig.BANNED_WORDS.get(), PhoneConfig.BLOCK_LINKS.get());

        PhoneData data = PhoneData.get(server);
        PhoneData.Image attached = null;
        // Pictures go on top-level posts only. On a reply the image id is ignored and attached
        // stays null.
        if (imageId > 0 && replyTo == 0) {
            attached = data.image(imageId);
            // The picture must be the player's own, of kind 1, and not used yet.
            if (!Images.enabled() || attached == null || !attached.owner.equals(me)
                    || attached.kind != PhoneData.Image.POST || attached.used) {
                PhoneService.notice(player, "isaacphone.notice.image_bad");
                return;
            }
        }
        // Filtering can empty the text. A post with no text and no picture is dropped without a
        // notice.
        if (text.isEmpty() && attached == null) return;

        // A reply whose parent is missing or is itself a reply gets rejected in the next step.
        PhoneData.Post parent = replyTo > 0 ? data.post(replyTo) : null;
        // Only a top-level post is a thread — no replying to a reply.
        if (replyTo > 0 && (parent == null || parent.parent != 0)) {
            PhoneService.notice(player, "isaacphone.notice.post_gone");
            return;
        }

        // Throttling comes after every check and before anything is stored, so a throttled post
        // leaves its picture unused.
        if (Messaging.flooding(me)) {
            PhoneService.notice(player, "isaacphone.notice.slow");
            return;
        }

        // Marked used before the post exists, so the same picture can't be attached twice.
        if (attached != null) data.use(attached);
        java.util.List<PhoneData.Post> recycled = new java.util.ArrayList<>();
        // addPost fills recycled with whatever the POSTS quota pushed out.
        PhoneData.Post made = data.addPost(me, account.id, text, attached == null ? 0 : attached.id,
                replyTo, PhoneConfig.POSTS.get(), recycled);
        // Bird runs a finite quota: above it the oldest posts fall away, pictures with them.
        for (PhoneData.Post old : recycled) {
            Images.delete(server, old.image);
            // Only recycled top-level posts are announced as gone.
            if (old.parent == 0) everyone(server, p -> new BirdPacket(BirdPacket.REMOVED, old.id, false, null, java.util.List.of()));
        }

        // Here parent is null only for a top-level post, since a missing parent returned earlier.
        if (parent == null) {
            everyone(server, p -> new BirdPacket(BirdPacket.NEW, made.id, false, null, java.util.List.of(view(server, data, made, p))));
        } else {
            // The parent's reply count moved, so everyone gets the updated parent,
            // the poster gets the thread again, and the parent's author is told of the reply.
            everyone(server, p -> new BirdPacket(BirdPacket.UPDATE, parent.id, false, null, java.util.List.of(view(server, data, parent, p))));
            thread(player, String.valueOf(parent.id));
            ServerPlayer about = server.m_6846_().m_11259_(parent.author);
            // Replying to your own post sends no notice.
            if (about != null && !parent.author.equals(me)) {
                Net.toPlayer(about, new BirdPacket(BirdPacket.REPLY, parent.id, false, null,
                        java.util.List.of(view(server, data, made, parent.author))));
            }
        }
    }

    /** The front page, or an older slice of it. */
    public static void feed(ServerPlayer player, String before) {
        if (!enabled()) return;
        PhoneData data = PhoneData.get(player.f_8924_);
        int beforeId = Math.max(0, PhoneService.id(before));
        // Example: 16 posts back means more is true and the page is cut to 15.
        java.util.List<PhoneData.Post> posts = data.feed(beforeId, 0, PAGE + 1, true);
        boolean more = posts.size() > PAGE;
        if (more) posts = posts.subList(0, PAGE);
        java.util.List<PhoneData.Post> page = new java.util.ArrayList<>();
        // The first page opens with the pinned posts and marks the feed as read up to the newest post.
        if (beforeId == 0) {
            page.addAll(data.pinned());
            // Opening the first page counts as reading everything up to the newest post.
            data.seenPosts(player.m_20148_(), data.newestPost());
        }
        page.addAll(posts);
        Net.toPlayer(player, new BirdPacket(BirdPacket.FEED, beforeId, more, null, views(player.f_8924_, data, page, player.m_20148_())));
    }

    /** Someone's timeline and profile card, or an older slice of it. */
    public static void author(ServerPlayer player, String accountId, String before) {
        if (!enabled()) return;
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Account writer = data.account(PhoneService.id(accountId));
        // An unknown account id gets no answer.
        if (writer == null) return;
        int beforeId = Math.max(0, PhoneService.id(before));
        java.util.List<PhoneData.Post> posts = data.feed(beforeId, writer.id, PAGE + 1, false);
        boolean more = posts.size() > PAGE;
        if (more) posts = posts.subList(0, PAGE);
        Net.toPlayer(player, new BirdPacket(BirdPacket.AUTHOR, beforeId, more, card(data, writer), views(player.f_8924_, data, posts, player.m_20148_())));
    }

    /** A whole thread: the post and every reply. */
    public static void thread(ServerPlayer player, String postId) {
        if (!enabled()) return;
        PhoneData data = PhoneData.get(player.f_8924_);
        int id = PhoneService.id(postId);
        PhoneData.Post root = data.post(id);
        // One step up is enough, because post() never lets a reply have replies.
        if (root != null && root.parent != 0) root = data.post(root.parent);  // opening a reply opens its thread
        // Kind 5 tells the phone the post no longer exists.
        if (root == null) { Net.toPlayer(player, new BirdPacket(BirdPacket.REMOVED, id, false, null, java.util.List.of())); return; }
        java.util.List<PhoneData.Post> posts = new java.util.ArrayList<>();
        posts.add(root);
        posts.addAll(data.replies(root.id));
        Net.toPlayer(player, new BirdPacket(BirdPacket.THREAD, root.id, false, null, views(player.f_8924_, data, posts, player.m_20148_())));
    }

    /** Likes or unlikes a post; needs a phone and an account. */
    public static void like(ServerPlayer player, String postId, boolean on) {
        if (!enabled() || PhoneService.lacksPhone(player)) return;
        // account() has already sent the no-account notice.
        if (account(player) == null) return;
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Post post = data.post(PhoneService.id(postId));
        if (post == null) return;
        data.like(post, player.m_20148_(), on);
        // Everyone watching this feed wants the count that everyone else sees.
        updated(player.f_8924_, post);
    }

    /** Deletes a post for its author, an operator or admin, or staff running the posting service. */
    public static void delete(ServerPlayer player, String postId) {
        // Not gated on enabled(), so deleting still works while Bird is switched off.
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Post post = data.post(PhoneService.id(postId));
        if (post == null) return;
        boolean grant = post.author.equals(player.m_20148_())
                || player.m_20310_(2) || Admin.allowed(player)
                || manages(player.f_8924_, player.m_20148_(), data.account(post.account));
        if (!grant) { PhoneService.notice(player, "isaacphone.notice.not_yours"); return; }
        remove(player.f_8924_, post.id);
    }

    /** A service's announcement goes to the top of the front page until someone unpins it. Service accounts only. */
    public static void pin(ServerPlayer player, String postId, boolean on) {
        if (!enabled()) return;
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Post post = data.post(PhoneService.id(postId));
        if (post == null || post.parent != 0) return;          // replies can't be pinned
        PhoneData.Account account = data.account(post.account);
        if (serviceOf(account) == null) { PhoneService.notice(player, "isaacphone.notice.pin_official"); return; }
        if (!manages(player.f_8924_, player.m_20148_(), account) && !player.m_20310_(2) && !Admin.allowed(player))
            { PhoneService.notice(player, "isaacphone.notice.not_yours"); return; }
        // Already in the requested state: no broadcast and no notice.
        if ((post.pinned > 0L) == on) return;
        // Posts unpinned to stay within the cap are resent too.
        for (PhoneData.Post unpinned : data.pin(post, on, PINS)) updated(player.f_8924_, unpinned);
        updated(player.f_8924_, post);
        PhoneService.notice(player, on ? "isaacphone.notice.pinned" : "isaacphone.notice.unpinned");
    }

    /** Removes a post and tells every player; false if there is no such post. */
    public static boolean remove(net.minecraft.server.MinecraftServer server, int postId) {
        PhoneData data = PhoneData.get(server);
        // Read before removal so the parent id is still known afterwards.
        PhoneData.Post post = data.post(postId);
        if (post == null) return false;
        // A photo leaves with its post.
        for (PhoneData.Post gone : data.removePost(postId)) Images.delete(server, gone.image);
        everyone(server, p -> new BirdPacket(BirdPacket.REMOVED, postId, false, null, java.util.List.of()));
        PhoneData.Post parent = post.parent > 0 ? data.post(post.parent) : null;
        if (parent != null) updated(server, parent);          // the parent's count just fell
        return true;
    }

    /** Resends a post to every player, each with their own view of it. */
    private static void updated(net.minecraft.server.MinecraftServer server, PhoneData.Post post) {
        PhoneData data = PhoneData.get(server);
        everyone(server, p -> new BirdPacket(BirdPacket.UPDATE, post.id, false, null, java.util.List.of(view(server, data, post, p))));
    }

    /** Creates an account, taking the handle if it is free — which is how a new member picks their @-name. */
    public static void signup(ServerPlayer player, String user, String display) {
        if (!enabled() || !Messaging.allowed(player)) return;
        PhoneData data = PhoneData.get(player.f_8924_);
        // Joining runs before the account check, for new and existing members alike.
        data.join(player);
        if (data.accountOf(player.m_20148_()) == null) {
            String handle = user(user);
            if (handle == null) {
                PhoneService.notice(player, "isaacphone.notice.bird_user_bad");
                return;
            }
            // A null result means the handle is already taken.
            if (data.createAccount(player.m_20148_(), handle, name(display, handle)) == null) {
                PhoneService.notice(player, "isaacphone.notice.bird_user_taken");
                return;
            }
        }
        // Already a member or just signed up: either way the phone gets the account.
        PhoneService.sync(player);
    }

    /**
     * Renames an account handle and/or its profile name. The numbers under every post never change —
     * the handle is only how a name reads.
     */
    public static void profile(ServerPlayer player, String user, String display) {
        if (!Messaging.allowed(player)) return;
        PhoneData.Account me = account(player);
        if (me == null) return;
        String handle = user(user);
        if (handle == null) {
            PhoneService.notice(player, "isaacphone.notice.bird_user_bad");
            return;
        }
        PhoneData data = PhoneData.get(player.f_8924_);
        // False means another account holds the handle.
        if (!data.renameAccount(me, handle, name(display, handle))) {
            PhoneService.notice(player, "isaacphone.notice.bird_user_taken");
            return;
        }
        PhoneService.sync(player);              // so the phone sees the new names
        changed(player.f_8924_, me);
    }

    /** A clean @-name, or {@code null} — lowercase, and nothing the swear filter would choke on. */
    @Nullable
    static String user(String raw) {
        // Example: "  @Bob_1 " becomes "bob_1".
        String user = raw.trim().toLowerCase(java.util.Locale.ROOT);
        if (user.startsWith("@")) user = user.substring(1);
        if (!USER.matcher(user).matches()) return null;
        // Links are allowed here. The handle is refused if the banned-word filter would change it
        // at all.
        return Messaging.clean(user, PhoneConfig.BANNED_WORDS.get(), false).equals(user) ? user : null;
    }

    /**
     * Display name: cleaned by label, cut to MAX_NAME and trimmed. It falls back to the handle
     * when empty.
     */
    static String name(String raw, String fallback) {
        String name = Messaging.label(raw);
        if (name.length() > MAX_NAME) name = name.substring(0, MAX_NAME).trim();
        return name.isEmpty() ? fallback : name;
    }

    /** Sets an account's photo and deletes the old one; without an account the image is deleted. */
    public static void setPhoto(net.minecraft.server.MinecraftServer server, UUID who, int imageId) {
        PhoneData data = PhoneData.get(server);
        PhoneData.Account account = data.accountOf(who);
        if (account == null) { Images.delete(server, imageId); return; }
        PhoneData.Image image = data.image(imageId);
        // Marked used so the same picture can't also be attached to a post.
        if (image != null) data.use(image);
        int old = data.setAccountPhoto(account, imageId);
        // Setting the same picture again must not delete it.
        if (old > 0 && old != imageId) Images.delete(server, old);
        changed(server, account);
    }

    public static void clearPhoto(net.minecraft.server.MinecraftServer server, UUID who) {
        PhoneData data = PhoneData.get(server);
        PhoneData.Account account = data.accountOf(who);
        if (account == null || account.photo == 0) return;
        // setAccountPhoto returns the previous photo id, and that is what gets deleted.
        Images.delete(server, data.setAccountPhoto(account, 0));
        changed(server, account);
    }

    /** A profile changed shape: everyone holding posts from that handle needs the new card. */
    private static void changed(net.minecraft.server.MinecraftServer server, PhoneData.Account account) {
        // One card for everyone, because a profile doesn't depend on who is viewing.
        BirdPacket packet = new BirdPacket(BirdPacket.PROFILE, account.id, false,
                card(PhoneData.get(server), account), java.util.List.of());
        for (ServerPlayer online : server.m_6846_().m_11314_()) Net.toPlayer(online, packet);
    }

    /** Marks posts up to this id as read. */
    public static void seen(ServerPlayer player, String upTo) {
        PhoneData.get(player.f_8924_).seenPosts(player.m_20148_(), PhoneService.id(upTo));
    }

    /** Reports a post by id. */
    public static void report(ServerPlayer player, String postId) {
        PhoneData data = PhoneData.get(player.f_8924_);
        java.util.UUID me = player.m_20148_();
        PhoneData.Post post = data.post(PhoneService.id(postId));
        if (post == null || post.author.equals(me)) return;
        if (data.reported(me, CHAT, post.id)) { PhoneService.notice(player, "isaacphone.notice.already_reported"); return; }
        PhoneData.Account who = data.account(post.account);
        // Example: "[post #42 @bob] hello [photo]".
        String text = "[post #" + post.id + (who == null ? "" : " @" + who.user) + "] " + post.text
                + (post.image > 0 ? " [photo]" : "");
        data.report(me, post.author, CHAT, post.id, text);
        PhoneService.notice(player, "isaacphone.notice.reported");
        Messaging.alert(player.f_8924_, data.nameOf(me), data.nameOf(post.author), text);
    }

    /** Whether a report is about a Bird post. */
    public static boolean isPost(PhoneData.Report report) { return CHAT.equals(report.chat()); }

    // ---- views --------------------------------------------------------------

    @Nullable
    public static BirdPacket.Account card(PhoneData data, @Nullable PhoneData.Account account) {
        if (account == null) return null;
        return new BirdPacket.Account(account.id, account.user, account.name, account.photo,
                account.created, data.postsBy(account.id), serviceOf(account) != null);
    }

    private static java.util.List<BirdPacket.Post> views(net.minecraft.server.MinecraftServer server,
            PhoneData data, java.util.List<PhoneData.Post> posts, UUID viewer) {
        java.util.List<BirdPacket.Post> out = new java.util.ArrayList<>();
        for (PhoneData.Post post : posts) out.add(view(server, data, post, viewer));
        return out;
    }

    static BirdPacket.Post view(net.minecraft.server.MinecraftServer server, PhoneData data,
                                 PhoneData.Post post, UUID viewer) {
        PhoneData.Account who = data.account(post.account);
        String user = who == null ? "" : who.user;
        String name = who == null ? "" : who.name;
        int photo = who == null ? 0 : who.photo;
        boolean official = serviceOf(who) != null;
        // Staff on duty for an official account see its posts as their own.
        boolean mine = post.author.equals(viewer)
                || (official && manages(server, viewer, who));
        return new BirdPacket.Post(post.id, post.parent, post.account, user, name, photo,
                post.time, post.text, post.image, post.likes.size(), post.likes.contains(viewer), post.replies, mine,
                official, post.pinned > 0L);
    }

    /**
     * Each player gets a packet built for them, so likes and ownership are right per viewer.
     */
    private static void everyone(net.minecraft.server.MinecraftServer server, Packet packet) {
        for (ServerPlayer online : server.m_6846_().m_11314_())
            Net.toPlayer(online, packet.build(online.m_20148_()));
    }

    /** A Bird packet minted for one viewer — each like and pin in it is relative to who is watching. */
    private interface Packet { BirdPacket build(UUID viewer); }

    private Bird() {}
}
