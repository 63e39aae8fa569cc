/*
 * Relays a typing notice to the client. It carries the thread and number as strings, then the
 * optional label behind a presence flag, and handle gives the whole record to PhoneClient.typing.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/** S→C: the other person is typing in the given thread. label is the sender's tag, if any. */
public record TypingPacket(String thread, String number, @Nullable String label) {

    public TypingPacket(FriendlyByteBuf buf) {
        // The flag is read before the label, so a null label costs one byte and a present one is
        // read with the 64 argument.
        this(buf.m_130136_(32), buf.m_130136_(32), buf.readBoolean() ? buf.m_130136_(64) : null);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(thread, 32);
        buf.m_130072_(number, 32);
        // The flag is written even when label is null, so the decoder knows whether a string
        // follows.
        buf.writeBoolean(label != null);
        if (label != null) buf.m_130072_(label, 64);
    }

    public static void handle(TypingPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PhoneClient.typing(msg));
    }
}
