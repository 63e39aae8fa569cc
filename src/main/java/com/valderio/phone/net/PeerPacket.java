/*
 * Carries a call party's avatar state for a slot to Video.peer on the client; for POSE, value
 * packs yaw, pitch and flags into its low three bytes.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.Video;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A call party's avatar state for {@code slot}; the meaning of {@code value} depends on {@code kind}.
 */
public record PeerPacket(int slot, int kind, int value) {
    /** A pose value packs yaw and pitch as signed bytes plus a byte of flags. */
    public static final int POSE = 0;
    public static final int REACT = 1;
    /**
     * Powers of two, so they combine with OR into a pose's flags byte.
     */
    public static final int CROUCH = 1;
    public static final int SWING = 2;
    public static final int HURT = 4;

    public static int pose(float turn, float pitch, int flags) {
        // Maps ±90 degrees onto ±127 and keeps the low byte: turn 45 gives 64, pitch -45 gives -63
        // stored as 193, so flags 3 yield 64 | 193<<8 | 3<<16 = 246080.
        int yaw = Mth.m_14045_(Math.round(turn / 90f * 127f), -127, 127) & 0xFF;
        int tilt = Mth.m_14045_(Math.round(pitch / 90f * 127f), -127, 127) & 0xFF;
        return yaw | tilt << 8 | (flags & 0xFF) << 16;
    }

    public static float turn(int value) {
        return (byte) (value & 0xFF) / 127f * 90f;
    }

    public static float pitch(int value) {
        // The byte cast restores the sign: 193 reads as -63, about -44.6 degrees, so rounding
        // makes the trip lossy.
        return (byte) (value >> 8 & 0xFF) / 127f * 90f;
    }

    public static int flags(int value) {
        return value >> 16 & 0xFF;
    }

    public PeerPacket(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.readByte(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(slot);
        buf.writeByte(kind);
        buf.m_130130_(value);
    }

    public static void handle(PeerPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Video.peer(msg.slot(), msg.kind(), msg.value()));
    }
}
