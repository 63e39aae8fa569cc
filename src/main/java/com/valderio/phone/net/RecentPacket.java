/*
 * Sends one new recent-calls entry to the client, reusing SyncPacket.Recent's read and write so
 * the wire format matches that type, and passes it to PhoneClient.recent on the client only.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** One new recent-calls entry. */
public record RecentPacket(SyncPacket.Recent recent) {
    public RecentPacket(FriendlyByteBuf buf) {
        this(SyncPacket.Recent.read(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        recent.write(buf);
    }

    public static void handle(RecentPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.recent(msg.recent()));
    }
}
