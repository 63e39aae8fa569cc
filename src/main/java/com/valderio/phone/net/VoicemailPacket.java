/*
 * Sends one voicemail entry to the client by reusing SyncPacket.Voicemail's read and write, so its
 * layout matches the entries in a full sync. handle passes the entry to PhoneClient.voicemail.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: a single voicemail entry for the client's listing. */
public record VoicemailPacket(SyncPacket.Voicemail voicemail) {

    /**
     * No prefix or tag is added, so the body is exactly one Voicemail layout.
     */
    public VoicemailPacket(FriendlyByteBuf buf) { this(SyncPacket.Voicemail.read(buf)); }

    public void encode(FriendlyByteBuf buf) { voicemail.write(buf); }

    public static void handle(VoicemailPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PhoneClient.voicemail(msg.voicemail()));
    }
}
