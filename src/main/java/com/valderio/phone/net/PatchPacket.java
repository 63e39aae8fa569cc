/*
 * Updates one message in a thread on the client: text, reactions, sender and direction are written
 * in a fixed order, byLabel only when present, and PhoneClient.patch applies the packet on the
 * client side.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

public record PatchPacket(String thread, int id, String text, int[] reactions, int reacted, int react,
                          String byNumber, @Nullable String byLabel, boolean toMine) {
    public PatchPacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(32), buf.m_130242_(), buf.m_130136_(512), buf.m_130116_(16),
                buf.readByte(), buf.readByte(), buf.m_130136_(32),
                buf.readBoolean() ? buf.m_130136_(64) : null, buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(thread, 32);
        buf.m_130130_(id);
        buf.m_130072_(text, 512);
        buf.m_130089_(reactions);
        // Bytes come back sign-extended, so reacted and react round-trip only within -128..127.
        buf.writeByte(reacted);
        buf.writeByte(react);
        buf.m_130072_(byNumber, 32);
        buf.writeBoolean(byLabel != null);
        if (byLabel != null) {
            buf.m_130072_(byLabel, 64);
        }
        buf.writeBoolean(toMine);
    }

    public static void handle(PatchPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.patch(msg));
    }

    @Nullable
    @Override
    public String byLabel() {
        return byLabel;
    }
}
