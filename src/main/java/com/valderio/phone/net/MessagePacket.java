/*
 * Sends one new message of a thread to the client: the thread, an optional label, an id through
 * the Net helpers, the optional sender as a ChatPacket.Person, a mine flag, and the
 * ChatPacket.Line itself. The buffer constructor and encode must keep this order. from and line
 * reuse ChatPacket's own read and write, so both packets share one format.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * One line of one conversation, with who sent it.
 */
public record MessagePacket(
        String thread,
        @Nullable String label,
        @Nullable UUID id,
        @Nullable ChatPacket.Person from,
        boolean mine,
        ChatPacket.Line line
) {

    public MessagePacket(FriendlyByteBuf buf) {
        this(
                buf.m_130136_(32),
                buf.readBoolean() ? buf.m_130136_(64) : null,
                Net.readUuid(buf),
                buf.readBoolean() ? ChatPacket.Person.read(buf) : null,
                buf.readBoolean(),
                ChatPacket.Line.read(buf)
        );
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(thread, 32);
        buf.writeBoolean(label != null);
        if (label != null) buf.m_130072_(label, 64);
        Net.writeUuid(buf, id);
        buf.writeBoolean(from != null);
        // from is written only after a true flag, mirroring the conditional Person.read in the
        // constructor.
        if (from != null) from.write(buf);
        buf.writeBoolean(mine);
        line.write(buf);
    }

    public static void handle(MessagePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.message(msg));
    }
}
