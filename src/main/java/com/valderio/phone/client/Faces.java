package com.valderio.phone.client;

import com.valderio.phone.client.ui.Ui;
import com.valderio.phone.net.FacePacket;
import com.valderio.phone.net.Net;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.Arrays;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

/** Keeps a copy of your face current on the server, so other clients can show it. Re-sends only
 *  when the face actually changes, and no more often than {@link #GAP} allows. */
public final class Faces {
    /** Ticks between checks. */
    private static final int EVERY = 200;
    /** Least milliseconds between uploads. */
    private static final long GAP = 32_000L;
    /**
     * clock counts ticks in a world. sent is the hash of the last image sent, and a sentAt of 0
     * means nothing has been sent since joining.
     */
    private static int clock;
    private static int sent;
    private static long sentAt;

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !PhoneClient.synced) return;
        // Checks on ticks 60, 260, 460 and so on: every 10 seconds at 20 ticks a second.
        if (++clock % EVERY != 60) return;
        byte[] image = capture(Ui.skin(mc.f_91074_.m_20148_()));
        // Images over 16384 bytes are never sent.
        if (image == null || image.length > FacePacket.LIMIT) return;
        int digest = Arrays.hashCode(image);
        long now = Util.m_137550_();
        // With checks 10 seconds apart and a 32 second gap, a change made just after a send goes
        // out on the fourth check, 40 seconds later.
        if (digest == sent || (sentAt > 0 && now - sentAt < GAP)) return;
        sent = digest;
        sentAt = now;
        Net.toServer(new FacePacket(image));
    }

    /** Reads the skin back from the GPU and crops the face and its hat layer side by side, scaled to
     *  8, 16 or 32 pixels high. Null when the skin has an unexpected size or can't be read. */
    @Nullable
    private static byte[] capture(ResourceLocation skin) {
        AbstractTexture texture = Minecraft.m_91087_().m_91097_().m_118506_(skin);
        RenderSystem.bindTexture(texture.m_117963_());
        int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        // Needs a width of 64 to 4096 and a height of at least half the width, so a 64 by 32 skin
        // still passes.
        if (width < 64 || width > 4096 || height < width / 2) return null;
        int scale = width / 64;
        // Scale 1 gives 8, scale 2 or 3 gives 16, scale 4 or more gives 32. A 128 wide skin gives
        // a 32 by 16 crop.
        int side = scale >= 4 ? 32 : scale >= 2 ? 16 : 8;
        try (NativeImage source = new NativeImage(width, height, false);
             NativeImage crop = new NativeImage(side * 2, side, true)) {
            // Read the bound texture back.
            source.m_85045_(0, false);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Nearest-neighbour sampling.
                    int sx = x * 8 * scale / side, sy = 8 * scale + y * 8 * scale / side;
                    crop.m_84988_(x, y, source.m_84985_(8 * scale + sx, sy));         // face
                    crop.m_84988_(side + x, y, source.m_84985_(40 * scale + sx, sy)); // hat layer
                }
            }
            return crop.m_85121_();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Between servers: start over. */
    public static void reset() { clock = 0; sent = 0; sentAt = 0; }

    private Faces() {
    }
}
