/*
 * Tells the client a phone is ringing with a given tone, either from an entity id or at a block
 * position; all three fields are always written, and the handler picks the source on the client.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.Tones;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A phone rings: from entity {@code entity} when it is not negative, otherwise at {@code at}.
 */
public record RingPacket(int entity, int tone, BlockPos at) {
    public RingPacket(int entity, int tone) {
        // For entity rings the handler does not use at, so it is filled with BlockPos.f_121853_ to
        // keep encode's fixed layout.
        this(entity, tone, BlockPos.f_121853_);
    }

    public RingPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130135_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entity);
        buf.m_130130_(tone);
        buf.m_130064_(at);
    }

    public static void handle(RingPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (msg.entity() >= 0) {
                Tones.ringFrom(msg.entity(), msg.tone());
            } else {
                Tones.ringAt(msg.at(), msg.tone());
            }
        });
    }
}
