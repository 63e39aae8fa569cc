/*
 * Sends photo entries from server to client, each a player UUID with two integers, photo and face.
 * On the client, the decoded packet is passed to Pictures.photos.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.Pictures;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Contact photos of players (server -> client).
 */
public record AvatarPacket(List<Entry> entries) {

    public record Entry(UUID id, int photo, int face) {}

    public AvatarPacket(FriendlyByteBuf buf) {
        // Each entry is read as UUID, photo, face, the same order the encode lambda writes them.
        this(buf.m_236845_(b -> new Entry(b.m_130259_(), b.m_130242_(), b.m_130242_())));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_236828_(entries, (b, e) -> {
            b.m_130077_(e.id());
            b.m_130130_(e.photo());
            b.m_130130_(e.face());
        });
    }

    public static void handle(AvatarPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier means Pictures is only referenced on the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Pictures.photos(msg));
    }
}
