/*
 * Tells the client to put the entity with the given id into a pose, handing both values to
 * Poses.cue on the client only.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.Poses;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Puts a player into a phone pose. */
public record CuePacket(int entity, int kind) {

    public CuePacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readByte());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entity);
        // kind travels as a single byte and is read back signed, so it has to stay within -128 to
        // 127 to arrive unchanged.
        buf.writeByte(kind);
    }

    public static void handle(CuePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Poses.cue(msg.entity(), msg.kind()));
    }
}
