/*
 * Carries a list of map markers from server to client, each Pin holding a kind code, two strings,
 * five ints, a dimension string and a long time. The buffer constructor reads exactly what encode
 * writes, in the same order with the same length caps, and handle passes the packet to PhoneClient
 * on the client only.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The map pins sent to the client. */
public record PinsPacket(List<Pin> pins) {

  /** Pin kinds. */
  public static final int PLACE = 0;
  /**
   * Kind codes for Pin.kind, which travels as one byte.
   */
  public static final int LIVE = 1;
  public static final int HOME = 2;

  /** One marker. */
  public record Pin(int kind, String number, String thread,
                    int msg, int x, int y, int z, String dimension, long time) {
  }

  public PinsPacket(FriendlyByteBuf buf) {
    // The string caps 32, 48 and 128 must match those that encode passes.
    this(buf.m_236845_(b -> new Pin(b.readByte(), b.m_130136_(32), b.m_130136_(48), b.m_130242_(),
        b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130136_(128), b.readLong())));
  }

  public void encode(FriendlyByteBuf buf) {
    buf.m_236828_(pins, (b, p) -> {
      // Only the low byte of kind is written.
      b.writeByte(p.kind());
      b.m_130072_(p.number(), 32);
      b.m_130072_(p.thread(), 48);
      b.m_130130_(p.msg());
      b.m_130130_(p.x());
      b.m_130130_(p.y());
      b.m_130130_(p.z());
      b.m_130072_(p.dimension(), 128);
      b.writeLong(p.time());
    });
  }

  public static void handle(PinsPacket msg, Supplier<NetworkEvent.Context> ctx) {
    // The nested lambda keeps PhoneClient from loading on a dedicated server.
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.pins(msg));
  }
}
