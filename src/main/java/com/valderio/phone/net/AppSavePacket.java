/*
 * Sends one custom app from client to server, using AppsPacket.Entry's own read and write for the
 * bytes. On the server, it passes the app and the sending player to ServerApps.save.
 */
package com.valderio.phone.net;

import com.valderio.phone.server.ServerApps;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client asks the server to save one custom app. */
public record AppSavePacket(AppsPacket.Entry entry) {

    public AppSavePacket(FriendlyByteBuf buf) {
        this(AppsPacket.Entry.read(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        entry.write(buf);
    }

    public static void handle(AppSavePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // With no sending player there is nobody to save for, so the packet is dropped.
        if (player != null) {
            ServerApps.save(player, msg.entry());
        }
    }
}
