/*
 * Sends an alert key and one detail string to the client, where PhoneClient.notice receives them
 * on the client side only.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** An alert to show on the client: a key plus one detail arg. */
public record NoticePacket(String key, String arg) {
    /**
     * For alerts with no detail: arg becomes the empty string, so encode still has a string to
     * write.
     */
    public NoticePacket(String key) {
        this(key, "");
    }

    public NoticePacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(128), buf.m_130136_(64));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(key, 128);
        buf.m_130072_(arg, 64);
    }

    public static void handle(NoticePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.notice(msg.key(), msg.arg()));
    }
}
