/*
 * Reports a finished upload to the client, pairing the upload's token with the image id it was
 * given. handle passes the message to Uploads.done on the client only.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.Uploads;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: an upload finished; image is the id the uploaded image got. */
public record UploadedPacket(int token, int image) {

    public UploadedPacket(FriendlyByteBuf buf) {
        // Both ints use the same m_130242_ and m_130130_ pair as UploadPacket, in the order token
        // then image.
        this(buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(token);
        buf.m_130130_(image);
    }

    public static void handle(UploadedPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> Uploads.done(msg));
    }
}
