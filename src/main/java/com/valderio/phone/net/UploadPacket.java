/*
 * Carries one piece of a chunked image upload from client to server. Each piece names its upload
 * by token, gives its index and the total count, and holds a purpose byte plus the raw bytes.
 * handle passes it, with the sending player, to Images.part.
 */
package com.valderio.phone.net;

import com.valderio.phone.server.Images;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: one chunk of an uploaded image; purpose picks what the finished image becomes. */
public record UploadPacket(int token, int part, int parts, int purpose, byte[] data) {

    /**
     * This is the bound passed when the data bytes are decoded, so each chunk's data must fit
     * within it.
     */
    public static final int CHUNK = 30_000;

    public UploadPacket(FriendlyByteBuf buf) {
        // purpose is read as a signed byte, so values above 127 come back negative.
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readByte(),
             buf.m_130101_(CHUNK));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(token);
        buf.m_130130_(part);
        buf.m_130130_(parts);
        buf.writeByte(purpose);
        buf.m_130087_(data);
    }

    public static void handle(UploadPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // getSender gives null when no player sent the message, and the chunk is then dropped.
        if (player != null) Images.part(player, msg);
    }
}
