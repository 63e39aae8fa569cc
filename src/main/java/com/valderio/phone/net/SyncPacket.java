/*
 * Carries the whole phone state from server to client in one message: the contact, blocked,
 * conversation, recent-call, people, voicemail and favorite lists, a few counters, and an optional
 * Bird account. encode writes each part in a fixed sequence, and the buffer constructor reads them
 * back in that same sequence. The nested records each supply their own matching read and write
 * pair. handle passes the decoded message to PhoneClient.sync, on the client only.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/** S→C: full phone state. */
public record SyncPacket(List<Contact> contacts, List<String> blocked, List<Convo> convos,
                         List<Recent> recents, List<Person> people, int missed, boolean hidden,
                         List<Voicemail> voicemails, List<String> favorites,
                         int photo,
                         @Nullable BirdPacket.Account bird,
                         int birdNew) {

    /**
     * Length arguments must match encode's as well. Contact sends its number with 32 and then its
     * name with 64, while Person sends its name first with 64 and then its number with 32, so the
     * two layouts are not interchangeable.
     */
    public SyncPacket(FriendlyByteBuf buf) {
        // Read in the same fixed order encode writes.
        this(buf.m_236845_(b -> new Contact(b.m_130136_(32), b.m_130136_(64), Net.readUuid(b))),
             buf.m_236845_(b -> b.m_130136_(32)),
             buf.m_236845_(Convo::read),
             buf.m_236845_(Recent::read),
             buf.m_236845_(b -> new Person(b.m_130136_(64), b.m_130136_(32), b.m_130259_())),
             buf.m_130242_(), buf.readBoolean(),
             buf.m_236845_(Voicemail::read),
             buf.m_236845_(b -> b.m_130136_(32)),
             buf.m_130242_(),
             BirdPacket.Account.maybe(buf),
             buf.m_130242_());
    }

    /**
     * The scalar fields missed, hidden, photo and birdNew sit between the lists at exactly the
     * points where the constructor reads them. Moving one shifts every later field.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_236828_(contacts, (b, c) -> { b.m_130072_(c.number(), 32); b.m_130072_(c.name(), 64); Net.writeUuid(b, c.id()); });
        buf.m_236828_(blocked, (b, s) -> b.m_130072_(s, 32));
        buf.m_236828_(convos, (b, c) -> c.write(b));
        buf.m_236828_(recents, (b, r) -> r.write(b));
        // Person's id goes out through m_130077_ to match the m_130259_ read. Contact and the
        // nested records, whose ids are marked nullable, use the Net helpers instead.
        buf.m_236828_(people, (b, p) -> { b.m_130072_(p.name(), 64); b.m_130072_(p.number(), 32); b.m_130077_(p.id()); });
        buf.m_130130_(missed);
        buf.writeBoolean(hidden);
        buf.m_236828_(voicemails, (b, v) -> v.write(b));
        buf.m_236828_(favorites, (b, s) -> b.m_130072_(s, 32));
        buf.m_130130_(photo);
        // The account is written by Account.write and read by Account.maybe, so it must stay
        // between photo and birdNew on both sides.
        BirdPacket.Account.write(buf, bird);
        buf.m_130130_(birdNew);
    }

    /**
     * ctx is not used. DistExecutor runs the inner supplier only on the client dist, so
     * PhoneClient is never referenced on a dedicated server.
     */
    public static void handle(SyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.sync(msg));
    }

    /**
     * Contact is one saved number, with a name and an id that may be null.
     */
    public record Contact(String number, String name, @Nullable UUID id) {}
    public record Person(String name, String number, UUID id) {}

    /** A conversation preview for the Messages app. */
    public record Convo(String thread, @Nullable String label,
                        @Nullable UUID id, String last, int kind, String fromNumber,
                        @Nullable String fromLabel, long time, boolean mine, int unread) {
        /**
         * Each optional string is preceded by a boolean: true is followed by the string, and false
         * by nothing. label and fromLabel both follow this, in the same positions as in write.
         */
        static Convo read(FriendlyByteBuf buf) {
            return new Convo(buf.m_130136_(32), buf.readBoolean() ? buf.m_130136_(64) : null,
                             Net.readUuid(buf), buf.m_130136_(512), buf.readByte(),
                             buf.m_130136_(32), buf.readBoolean() ? buf.m_130136_(64) : null,
                             buf.readLong(), buf.readBoolean(), buf.m_130242_());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130072_(thread, 32);
            buf.writeBoolean(label != null);
            if (label != null) buf.m_130072_(label, 64);
            Net.writeUuid(buf, id);
            buf.m_130072_(last, 512);
            // kind is sent as one byte and read back with the signed readByte, so only 0 to 127
            // round-trip unchanged; 200 would come back as -56.
            buf.writeByte(kind);
            buf.m_130072_(fromNumber, 32);
            buf.writeBoolean(fromLabel != null);
            if (fromLabel != null) buf.m_130072_(fromLabel, 64);
            buf.writeLong(time);
            buf.writeBoolean(mine);
            buf.m_130130_(unread);
        }
    }

    /** One entry of the recent calls list. */
    public record Recent(String number, @Nullable String label,
                         @Nullable UUID id, int kind, long time, int seconds) {
        /**
         * Layout is number, flagged label, id, one-byte kind, time, then seconds. This matches
         * write below field for field.
         */
        static Recent read(FriendlyByteBuf buf) {
            return new Recent(buf.m_130136_(32), buf.readBoolean() ? buf.m_130136_(64) : null,
                              Net.readUuid(buf), buf.readByte(), buf.readLong(), buf.m_130242_());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130072_(number, 32);
            buf.writeBoolean(label != null);
            if (label != null) buf.m_130072_(label, 64);
            Net.writeUuid(buf, id);
            // The same single-byte limit as Convo.kind applies here.
            buf.writeByte(kind);
            buf.writeLong(time);
            buf.m_130130_(seconds);
        }
    }

    /** One saved voicemail for the Voicemail app. */
    public record Voicemail(int id, String number, @Nullable String label,
                            @Nullable UUID uuid, long time, int millis,
                            boolean heard) {
        /**
         * Unlike the other entries, id comes first. VoicemailPacket reuses this pair to send one
         * entry on its own, so changing it changes both messages.
         */
        static Voicemail read(FriendlyByteBuf buf) {
            return new Voicemail(buf.m_130242_(), buf.m_130136_(32),
                                 buf.readBoolean() ? buf.m_130136_(64) : null, Net.readUuid(buf),
                                 buf.readLong(), buf.m_130242_(), buf.readBoolean());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            buf.m_130072_(number, 32);
            buf.writeBoolean(label != null);
            if (label != null) buf.m_130072_(label, 64);
            Net.writeUuid(buf, uuid);
            buf.writeLong(time);
            buf.m_130130_(millis);
            buf.writeBoolean(heard);
        }
    }
}
