package com.valderio.phone.net;

import com.valderio.phone.server.Videos;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Your own camera, up to the server — kind is what it is this
 * time.
 */
public record FramePacket(int kind, byte[] data) {

    /** Largest frame accepted, in bytes. */
    public static final int LIMIT = 64 * 1024;

    public FramePacket(FriendlyByteBuf buf) {
        // LIMIT is 64 * 1024 = 65536 bytes; kind is read first as one byte.
        this(buf.readByte(), buf.m_130101_(LIMIT));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130087_(data);
    }

    public static void handle(FramePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // Nothing happens without a sending player; the whole packet goes on so kind stays with
        // its data.
        if (sender != null) Videos.frame(sender, msg);
    }
}
