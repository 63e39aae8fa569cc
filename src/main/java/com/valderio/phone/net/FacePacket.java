/*
 * Carries the sender's picture bytes to the server, where handle passes them with the sending
 * player to Images.face.
 */
package com.valderio.phone.net;

import com.valderio.phone.server.Images;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Your picture, up to the server. */
public record FacePacket(byte[] png) {

    /** Largest picture accepted, in bytes. */
    public static final int LIMIT = 16 * 1024;

    public FacePacket(FriendlyByteBuf buf) {
        // LIMIT is passed only on the read side; encode writes whatever length png holds.
        this(buf.m_130101_(LIMIT));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130087_(png);
    }

    public static void handle(FacePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // getSender is null when no player sent the packet, and then the picture is dropped.
        if (sender != null) Images.face(sender, msg.png());
    }
}
