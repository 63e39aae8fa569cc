/*
 * Tells the client that a member joined or left a running call. The packet is a one-byte kind,
 * JOINED or LEFT, followed by the member in CallPacket.Member's own format. On the client it is
 * passed to PhoneClient.callEvent.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A member joined or left a running call (server -> client). */
public record CallEventPacket(int kind, CallPacket.Member who) {

    public static final int JOINED = 0, LEFT = 1;

    public CallEventPacket(FriendlyByteBuf buf) {
        // The kind byte comes first, then the member's bytes, matching encode.
        this(buf.readByte(), CallPacket.Member.read(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        who.write(buf);
    }

    public static void handle(CallEventPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.callEvent(msg));
    }
}
