/*
 * Tells the client whether a note is being recorded for a thread; the thread string and the flag
 * are written and read in the same order, with 32 passed on both sides, and PhoneClient.note gets
 * the packet on the client only.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Whether a note is being recorded for {@code thread}. */
public record NotePacket(String thread, boolean recording) {
    public NotePacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(32), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(thread, 32);
        buf.writeBoolean(recording);
    }

    public static void handle(NotePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.note(msg));
    }
}
