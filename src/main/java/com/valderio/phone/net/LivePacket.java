/*
 * Carries a keyed position and dimension name to the client, or marks the keyed position as
 * finished when ended is true; handle passes it to PhoneClient.live.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A live position under a key, or word that it has ended.
 */
public record LivePacket(String key, int x, int y, int z, String dimension, boolean ended) {

    public LivePacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(48), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130136_(128), buf.readBoolean());
    }

    /**
     * Coordinates and dimension are written even when ended is set, because the reader always
     * consumes every field. key and dimension use length arguments 48 and 128 on both sides.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(key, 48);
        buf.m_130130_(x);
        buf.m_130130_(y);
        buf.m_130130_(z);
        buf.m_130072_(dimension, 128);
        buf.writeBoolean(ended);
    }

    public static void handle(LivePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.live(msg));
    }
}
