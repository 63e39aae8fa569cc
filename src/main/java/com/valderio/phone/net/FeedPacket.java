package com.valderio.phone.net;

import com.valderio.phone.client.Video;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * What came down a line to draw onto the screen, filed
 * against the slot it was sent for.
 */
public record FeedPacket(int slot, int kind, byte[] data) {

    public FeedPacket(FriendlyByteBuf buf) {
        // Slot and kind each take one byte.
        this(buf.readByte(), buf.readByte(), buf.m_130101_(FramePacket.LIMIT));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(slot);
        buf.writeByte(kind);
        buf.m_130087_(data);
    }

    public static void handle(FeedPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Only drawn on the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> Video.feed(msg.slot(), msg.kind(), msg.data()));
    }
}
