/*
 * Carries one call's state to the client as a flat sequence of fields, and handle gives the
 * decoded record to PhoneClient.call. The buffer constructor reads fields in exactly the order
 * encode writes them, and Member.read and Member.write keep the same contract for each entry of
 * the members list. Adding, removing or moving a field therefore means changing both sides in
 * step. Each nullable string travels as a presence flag, followed by the value only when the flag
 * is true.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.server.Calls;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * One call's whole picture from the line's point of view,
 * sent to the client as one packet.
 */
public record CallPacket(
        Calls.State state,
        String number,
        @Nullable String label,
        @Nullable UUID id,
        long elapsed,
        int mic,
        int out,
        boolean myVoice,
        boolean peerVoice,
        /** Why the call ended. */
        Calls.End end,
        @Nullable String service,
        List<Member> members,
        @Nullable String title,
        int slot,
        int talking,
        @Nullable String via,
        int video
) {

    public CallPacket(FriendlyByteBuf buf) {
        this(
                buf.m_130066_(Calls.State.class),
                buf.m_130136_(32),
                buf.readBoolean() ? buf.m_130136_(64) : null,
                Net.readUuid(buf),
                buf.m_130258_(),
                buf.readByte(),
                buf.readByte(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130066_(Calls.End.class),
                buf.readBoolean() ? buf.m_130136_(64) : null,
                buf.m_236845_(Member::read),
                buf.readBoolean() ? buf.m_130136_(64) : null,
                buf.readByte(),
                buf.readInt(),
                buf.readBoolean() ? buf.m_130136_(64) : null,
                buf.readByte()
        );
    }

    /** A packet for a call that has ended. */
    public static CallPacket ended(String number, Calls.End end) {
        // State ENDED with everything else blank: zero elapsed, no members, no optional strings,
        // and slot -1 rather than 0.
        return new CallPacket(Calls.State.ENDED, number, null, null, 0L, 0, 0,
                false, false, end, null, List.of(), null, -1, 0, null, 0);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(state);
        buf.m_130072_(number, 32);
        buf.writeBoolean(label != null);
        if (label != null) buf.m_130072_(label, 64);
        Net.writeUuid(buf, id);
        buf.m_130103_(elapsed);
        buf.writeByte(mic);
        buf.writeByte(out);
        buf.writeBoolean(myVoice);
        buf.writeBoolean(peerVoice);
        buf.m_130068_(end);
        buf.writeBoolean(service != null);
        if (service != null) buf.m_130072_(service, 64);
        buf.m_236828_(members, (b, m) -> m.write(b));
        buf.writeBoolean(title != null);
        if (title != null) buf.m_130072_(title, 64);
        // slot, like mic, out and video, is written as one byte, so only its low eight bits travel
        // and readByte returns them signed. The -1 from ended comes back as -1, but 200 would come
        // back as -56. talking, just below, goes as a full int.
        buf.writeByte(slot);
        buf.writeInt(talking);
        buf.writeBoolean(via != null);
        if (via != null) buf.m_130072_(via, 64);
        buf.writeByte(video);
    }

    public static void handle(CallPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the inner supplier only on the client distribution, so nothing happens
        // when this arrives on a dedicated server and PhoneClient is not touched there.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.call(msg));
    }

    /** One other face of the call. */
    public record Member(
            String number,
            @Nullable String label,
            @Nullable UUID id,
            /** Still ringing for them. */
            boolean ringing,
            boolean voice,
            int slot,
            int video
    ) {
        /**
         * Reads a member in the same order write emits it; label is read only when its flag is
         * true.
         */
        static Member read(FriendlyByteBuf buf) {
            return new Member(buf.m_130136_(32),
                    buf.readBoolean() ? buf.m_130136_(64) : null,
                    Net.readUuid(buf),
                    buf.readBoolean(), buf.readBoolean(), buf.readByte(), buf.readByte());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130072_(number, 32);
            buf.writeBoolean(label != null);
            if (label != null) buf.m_130072_(label, 64);
            Net.writeUuid(buf, id);
            buf.writeBoolean(ringing);
            buf.writeBoolean(voice);
            buf.writeByte(slot);
            buf.writeByte(video);
        }
    }
}
