/*
 * Sends the other call party's talking state to the client as one int. handle forwards it to
 * PhoneClient.talk on the client only.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: the other side's talking state. */
public record TalkPacket(int talking) {

    /**
     * The value is written and read as a fixed four-byte int, so any int survives unchanged.
     */
    public TalkPacket(FriendlyByteBuf buf) { this(buf.readInt()); }

    public void encode(FriendlyByteBuf buf) { buf.writeInt(talking); }

    public static void handle(TalkPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PhoneClient.talk(msg.talking()));
    }
}
