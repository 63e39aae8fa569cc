/*
 * Carries news-app updates to the client as a mode, two counters and a headline list, read back in
 * the order encode writes them, then hands the packet to PhoneClient.news on the client.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * News-app updates; {@code mode} is one of LIST, ADD or REMOVED.
 */
public record NewsPacket(int mode, int context, int unseen, List<NewsPacket.Item> items) {
    public static final int LIST = 0;
    public static final int ADD = 1;
    public static final int REMOVED = 2;

    /** One headline. */
    public record Item(int id, long time, String from, String text) {
        /**
         * Reads fields in the order write emits them, with the same 64 and 512 for the strings.
         */
        static Item read(FriendlyByteBuf buf) {
            return new Item(buf.m_130242_(), buf.readLong(), buf.m_130136_(64), buf.m_130136_(512));
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            buf.writeLong(time);
            buf.m_130072_(from, 64);
            buf.m_130072_(text, 512);
        }
    }

    public NewsPacket(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130242_(), buf.m_130242_(), buf.m_236845_(Item::read));
    }

    public void encode(FriendlyByteBuf buf) {
        // Written as one byte and read back sign-extended, so mode must lie in -128..127; LIST,
        // ADD and REMOVED fit.
        buf.writeByte(mode);
        buf.m_130130_(context);
        buf.m_130130_(unseen);
        buf.m_236828_(items, (b, i) -> i.write(b));
    }

    public static void handle(NewsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.news(msg));
    }
}
