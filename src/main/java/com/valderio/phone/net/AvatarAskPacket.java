/*
 * Asks the server, from the client, for the contact photos of some players, sent as a
 * size-prefixed list of at most MOST player ids. The server passes the sender and the ids to
 * Images.photos.
 */
package com.valderio.phone.net;

import com.valderio.phone.server.Images;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client asks the server for the photos of these players. */
public record AvatarAskPacket(List<UUID> ids) {

    /** Most ids sent in one ask. */
    public static final int MOST = 64;

    public AvatarAskPacket(FriendlyByteBuf buf) {
        this(read(buf));
    }

    private static List<UUID> read(FriendlyByteBuf buf) {
        // The size function only caps the list's starting capacity at MOST. Every id the count
        // announces is still read, and the list grows past 64 if needed.
        return buf.<UUID, ArrayList<UUID>>m_236838_(n -> new ArrayList<>(Math.min(n, MOST)), FriendlyByteBuf::m_130259_);
    }

    public void encode(FriendlyByteBuf buf) {
        // Send at most MOST ids.
        buf.m_236828_(ids.subList(0, Math.min(ids.size(), MOST)), (b, id) -> b.m_130077_(id));
    }

    public static void handle(AvatarAskPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) {
            // The list handed on is the decoded one, so its length is the count that arrived.
            Images.photos(player, msg.ids());
        }
    }
}
