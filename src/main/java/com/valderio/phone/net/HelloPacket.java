/*
 * Sends the client its line number together with the server's feature switches and limits, decoded
 * into one record that handle gives to PhoneClient.hello on the client only. The buffer
 * constructor reads the seventeen components in the same order encode writes them. Booleans go as
 * single flags, and the counts use the same buffer call pair as noteSeconds. Any new setting has
 * to be added at matching positions on both sides.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Your line's number and what the server lets the phone do. */
public record HelloPacket(
        String number,
        boolean needPhone,
        boolean directory,
        boolean voice,
        boolean voicemail,
        List<Service> services,
        int noteSeconds,
        int groupSize,
        boolean places,
        boolean bird,
        boolean images,
        int imageKB,
        boolean admin,
        boolean video,
        int videoFps,
        int videoKB,
        boolean games
) {

    /** A number that answers, named by the server. */
    public record Service(String number, String name, boolean staff) {}

    public HelloPacket(FriendlyByteBuf buf) {
        this(
                buf.m_130136_(32),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_236845_(b -> new Service(b.m_130136_(32), b.m_130136_(64), b.readBoolean())),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130242_(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.readBoolean()
        );
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(number, 32);
        buf.writeBoolean(needPhone);
        buf.writeBoolean(directory);
        buf.writeBoolean(voice);
        buf.writeBoolean(voicemail);
        // Each service is written as number, name and staff flag, with length arguments 32 and 64
        // matching the reader's lambda in the constructor. Unlike the nullable labels in other
        // packets, name has no presence flag here, so it must not be null.
        buf.m_236828_(services, (b, s) -> {
            b.m_130072_(s.number(), 32);
            b.m_130072_(s.name(), 64);
            b.writeBoolean(s.staff());
        });
        buf.m_130130_(noteSeconds);
        buf.m_130130_(groupSize);
        buf.writeBoolean(places);
        buf.writeBoolean(bird);
        buf.writeBoolean(images);
        buf.m_130130_(imageKB);
        buf.writeBoolean(admin);
        buf.writeBoolean(video);
        buf.m_130130_(videoFps);
        buf.m_130130_(videoKB);
        buf.writeBoolean(games);
    }

    public static void handle(HelloPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.hello(msg));
    }
}
