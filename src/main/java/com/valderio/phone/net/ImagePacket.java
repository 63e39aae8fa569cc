/*
 * Delivers a numbered picture's bytes to the client, where handle passes the image number and data
 * to Pictures.received.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.Pictures;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A picture, down to the client. */
public record ImagePacket(int image, byte[] data) {

    /** Largest picture accepted, in bytes. */
    public static final int LIMIT = 600 * 1024;

    public ImagePacket(FriendlyByteBuf buf) {
        // The read bound LIMIT is 600 * 1024 = 614,400 bytes, far above FacePacket's 16 KB, and it
        // is applied only when decoding.
        this(buf.m_130242_(), buf.m_130101_(LIMIT));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(image);
        buf.m_130087_(data);
    }

    public static void handle(ImagePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Pictures.received(msg.image(), msg.data()));
    }
}
