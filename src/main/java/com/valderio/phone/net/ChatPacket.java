package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.data.PhoneData;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * One conversation — everyone in it, and the part of the
 * history the server chose to show.
 */
public record ChatPacket(
        String thread,
        @Nullable String title,
        boolean admin,
        List<Person> people,
        List<Line> lines
) {

    /**
     * Read order mirrors encode: thread, title behind its flag, admin, then people and lines as
     * lists.
     */
    public ChatPacket(FriendlyByteBuf buf) {
        this(
                buf.m_130136_(32),
                buf.readBoolean() ? buf.m_130136_(64) : null,
                buf.readBoolean(),
                buf.m_236845_(Person::read),
                buf.m_236845_(Line::read)
        );
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(thread, 32);
        buf.writeBoolean(title != null);
        if (title != null) buf.m_130072_(title, 64);
        buf.writeBoolean(admin);
        buf.m_236828_(people, (b, p) -> p.write(b));
        buf.m_236828_(lines, (b, l) -> l.write(b));
    }

    public static void handle(ChatPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Only reaches PhoneClient on the client side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.chat(msg));
    }

    /** One person in the conversation. */
    public record Person(
            String number,
            @Nullable String label,
            @Nullable UUID id,
            /** They're in the thread. */
            boolean member,
            boolean admin
    ) {
        static Person read(FriendlyByteBuf buf) {
            return new Person(buf.m_130136_(32),
                    buf.readBoolean() ? buf.m_130136_(64) : null,
                    Net.readUuid(buf),
                    buf.readBoolean(), buf.readBoolean());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130072_(number, 32);
            buf.writeBoolean(label != null);
            if (label != null) buf.m_130072_(label, 64);
            Net.writeUuid(buf, id);
            buf.writeBoolean(member);
            buf.writeBoolean(admin);
        }
    }

    /** One message. */
    public record Line(
            int id,
            /** Who sent it, as a person in this chat — negative when the sender is you. */
            int sender,
            long time,
            int kind,
            String text,
            /** How many picked each reaction. */
            int[] reactions,
            /** Which one you picked, or -1. */
            int reacted
    ) {
        /** A line that has been reacted to by nobody yet. */
        public Line(int id, int sender, long time, int kind, String text) {
            // Every line made this way shares the one NO_REACTIONS array, with -1 meaning nothing
            // picked.
            this(id, sender, time, kind, text, PhoneData.NO_REACTIONS, -1);
        }

        /** Whether it's one of yours. */
        public boolean mine() { return sender < 0; }

        /** Whether anybody's picked any of these reactions. */
        public boolean hasReactions() {
            // An empty reactions array counts as no reactions.
            for (int n : reactions) if (n > 0) return true;
            return false;
        }

        /** The same line with its text and reactions swapped out. */
        public Line with(String newText, int[] newReactions, int newReacted) {
            // Because reactions is an array, record equality compares it by reference, so the new
            // Line equals the old one only if the very same array is passed.
            return new Line(id, sender, time, kind, newText, newReactions, newReacted);
        }

        /**
         * kind and reacted are single signed bytes, so -1 survives; text is read with the same 512
         * bound write uses, and reactions with 16.
         */
        static Line read(FriendlyByteBuf buf) {
            return new Line(buf.m_130242_(), buf.m_130242_(), buf.readLong(),
                    buf.readByte(), buf.m_130136_(512), buf.m_130116_(16), buf.readByte());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            // sender is negative for your own lines and still goes through the same call as id.
            buf.m_130130_(sender);
            buf.writeLong(time);
            buf.writeByte(kind);
            buf.m_130072_(text, 512);
            buf.m_130089_(reactions);
            buf.writeByte(reacted);
        }
    }
}
