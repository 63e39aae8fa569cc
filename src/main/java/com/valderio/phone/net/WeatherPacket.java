/*
 * Sends the server's two flags sky and cycle, three ints clear, rain and thunder, and the raining
 * and thundering flags to the client. The decoder reads the seven fields in encode's order, and
 * handle passes the record to PhoneClient.weather on the client only.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The server's weather state, sent to the client. */
public record WeatherPacket(boolean sky, boolean cycle, int clear, int rain, int thunder,
                            boolean raining, boolean thundering) {

  public WeatherPacket(FriendlyByteBuf buf) {
    this(buf.readBoolean(), buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
        buf.readBoolean(), buf.readBoolean());
  }

  public void encode(FriendlyByteBuf buf) {
    buf.writeBoolean(sky);
    buf.writeBoolean(cycle);
    buf.m_130130_(clear);
    buf.m_130130_(rain);
    buf.m_130130_(thunder);
    buf.writeBoolean(raining);
    buf.writeBoolean(thundering);
  }

  public static void handle(WeatherPacket msg, Supplier<NetworkEvent.Context> ctx) {
    // On a dedicated server this does nothing.
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.weather(msg));
  }
}
