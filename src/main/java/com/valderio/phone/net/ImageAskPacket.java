package com.valderio.phone.net;

import com.valderio.phone.server.Images;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client asks the server for the bytes of one picture; the answer is an {@link ImagePacket}. */
public record ImageAskPacket(int image) {

    public ImageAskPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(image);
    }

    public static void handle(ImageAskPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Packets without a sending player are dropped; Images.send does the limits and the checks.
        ServerPlayer player = ctx.get().getSender();
        if (player != null) Images.send(player, msg.image());
    }
}
