/*
 * Tells the client that a message thread was opened, carrying only the thread key. handle hands
 * the key to PhoneClient.opened on the client side.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: a thread was opened. */
public record ThreadPacket(String thread) {

    /**
     * Both sides pass 32 as the length argument, the same one SyncPacket uses for thread keys.
     */
    public ThreadPacket(FriendlyByteBuf buf) { this(buf.m_130136_(32)); }

    public void encode(FriendlyByteBuf buf) { buf.m_130072_(thread, 32); }

    public static void handle(ThreadPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PhoneClient.opened(msg.thread()));
    }
}
