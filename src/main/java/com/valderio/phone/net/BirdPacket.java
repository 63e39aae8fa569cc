/*
 * Carries bird feed data from server to client: a mode saying what the posts are, an int context,
 * a more flag, an optional account and a list of posts. The account travels behind a presence flag
 * so it can be absent. Each Post carries its author's handle, name, photo and official flag beside
 * its text and counters. Post.as and Post.liking build changed copies of a post, and handle passes
 * the whole packet to BirdClient.received on the client.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.BirdClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Bird feed data (server -> client); {@code mode} tells what the posts are.
 */
public record BirdPacket(int mode, int context, boolean more, @Nullable Account account, List<Post> posts) {

    /** Packet modes. */
    public static final int FEED = 0, AUTHOR = 1, THREAD = 2, NEW = 3, UPDATE = 4, REMOVED = 5, REPLY = 6, PROFILE = 7;

    public record Account(int id, String user, String name, int photo, long joined, int posts, boolean official) {
        static Account read(FriendlyByteBuf buf) {
            // Reads id, user, name, photo, joined, posts and official in the order write emits
            // them. user is capped at 32 chars and name at 64.
            return new Account(buf.m_130242_(), buf.m_130136_(32), buf.m_130136_(64),
                    buf.m_130242_(), buf.readLong(), buf.m_130242_(), buf.readBoolean());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            buf.m_130072_(user, 32);
            buf.m_130072_(name, 64);
            buf.m_130130_(photo);
            buf.writeLong(joined);
            buf.m_130130_(posts);
            buf.writeBoolean(official);
        }

        /**
         * A presence flag goes first, and maybe() reads that flag before the account. A null
         * account therefore costs one boolean and no account fields.
         */
        static void write(FriendlyByteBuf buf, @Nullable Account account) {
            buf.writeBoolean(account != null);
            if (account != null) {
                account.write(buf);
            }
        }

        @Nullable
        static Account maybe(FriendlyByteBuf buf) {
            return buf.readBoolean() ? read(buf) : null;
        }
    }

    public record Post(int id, int parent, int account, String user, String name, int photo, long time,
            String text, int image, int likes, boolean liked, int replies, boolean mine, boolean official,
            boolean pinned) {
        static Post read(FriendlyByteBuf buf) {
            // Reads fifteen fields in write's order. user, name and text are capped at 32, 64 and
            // 512 chars.
            return new Post(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(32),
                    buf.m_130136_(64), buf.m_130242_(), buf.readLong(),
                    buf.m_130136_(512), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                    buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            buf.m_130130_(parent);
            buf.m_130130_(account);
            buf.m_130072_(user, 32);
            buf.m_130072_(name, 64);
            buf.m_130130_(photo);
            buf.writeLong(time);
            buf.m_130072_(text, 512);
            buf.m_130130_(image);
            buf.m_130130_(likes);
            buf.writeBoolean(liked);
            buf.m_130130_(replies);
            buf.writeBoolean(mine);
            buf.writeBoolean(official);
            buf.writeBoolean(pinned);
        }

        /** This post shown with the given account's handle, name, photo and official flag. */
        public Post as(Account who) {
            // Keeps the post's own id, parent, account, text, image, counters, mine and pinned
            // values. Only user, name, photo and official come from who.
            return new Post(id, parent, account, who.user(), who.name(), who.photo(), time, text,
                    image, likes, liked, replies, mine, who.official(), pinned);
        }

        /** Sets the like flag and moves the count by one, never below zero. */
        public Post liking(boolean on) {
            // With likes at 3, liking(true) gives 4 and liking(false) gives 2. With likes at 0,
            // liking(false) stays at 0 because of the max.
            return new Post(id, parent, account, user, name, photo, time, text, image,
                    Math.max(0, likes + (on ? 1 : -1)), on, replies, mine, official, pinned);
        }
    }

    public BirdPacket(FriendlyByteBuf buf) {
        // mode is read as a signed byte, which fits modes 0 to 7. Then come context, more, the
        // optional account and the posts, matching encode.
        this(buf.readByte(), buf.m_130242_(), buf.readBoolean(), Account.maybe(buf), buf.m_236845_(Post::read));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(mode);
        buf.m_130130_(context);
        buf.writeBoolean(more);
        // The account goes through the null-aware writer, so a packet without an account still
        // encodes.
        Account.write(buf, account);
        buf.m_236828_(posts, (b, p) -> p.write(b));
    }

    public static void handle(BirdPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BirdClient.received(msg));
    }

    @Nullable
    public Account account() {
        return account;
    }
}
