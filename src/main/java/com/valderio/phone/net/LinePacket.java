/*
 * Reports a numeric near value and a list of keyed voice levels to the client for
 * PhoneClient.lines.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Who is on a line and how loudly at this moment. Levels
 * travel as twentieths in one byte.
 */
public record LinePacket(int near, List<Level> levels) {

    public LinePacket(FriendlyByteBuf buf) {
        // Levels read back are clamped to at most 20 twentieths. A level of 1.5 is sent as 30 and
        // reads back as 1.0, and a level of 0.47 is sent as round(9.4) = 9 and reads back as 0.45.
        this(buf.readInt(), buf.m_236845_(b -> new Level(b.m_130259_(), Math.min(20, b.readUnsignedByte()) / 20f)));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(near);
        buf.m_236828_(levels, (b, l) -> {
            b.m_130077_(l.key());
            b.writeByte(Math.round(l.level() * 20));
        });
    }

    public static void handle(LinePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.lines(msg));
    }

    public record Level(UUID key, float level) {}
}
