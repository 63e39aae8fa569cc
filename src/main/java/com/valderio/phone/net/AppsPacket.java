/*
 * Sends a player's custom apps from server to client. Each app is an Entry with an id, name, icon,
 * color, title, body and a list of buttons. The constants cap the string lengths on the wire and
 * bound the icon and palette indexes that icon() and color() clamp. Entry's read and write also
 * serve the single-app save request.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A player's custom apps (server -> client).
 */
public record AppsPacket(List<Entry> apps) {

    public static final int NAME = 20, TITLE = 48, BODY = 1000, LABEL = 24, VALUE = 256, BUTTONS = 6, ICONS = 24;

    /** Clamps an icon index to the available icons. */
    public static int icon(int index) {
        // Clamps into 0..ICONS-1, so -3 gives 0 and 30 gives 23.
        return Math.max(0, Math.min(ICONS - 1, index));
    }

    /** Tile palette (ARGB) for custom apps. */
    public static final int[] COLORS = { -11759655, -11558036, -2068390, -2250156, -7896616,
            -3902040, -10245988, -2535588, -11183247, -13684414 };

    public static int color(int index) {
        // Returns a clamped palette index, not a color: 12 gives 9 and -1 gives 0. The ARGB value
        // is COLORS at that index.
        return Math.max(0, Math.min(COLORS.length - 1, index));
    }

    public record Button(String label, int kind, String value) {}

    public record Entry(int id, String name, int icon, int color, String title, String body, List<Button> buttons) {
        static Entry read(FriendlyByteBuf buf) {
            // Read order mirrors write. id and icon are var-ints, color is a plain four-byte int,
            // then come the three texts and the buttons, each with its kind as one byte.
            return new Entry(buf.m_130242_(), buf.m_130136_(NAME), buf.m_130242_(), buf.readInt(), buf.m_130136_(TITLE), buf.m_130136_(BODY),
                    buf.m_236845_(b -> new Button(b.m_130136_(LABEL), b.readByte(), b.m_130136_(VALUE))));
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            buf.m_130072_(name, NAME);
            buf.m_130130_(icon);
            buf.writeInt(color);
            buf.m_130072_(title, TITLE);
            buf.m_130072_(body, BODY);
            // Each button is written as label, kind, value, matching the lambda in read. kind
            // keeps only its low byte.
            buf.m_236828_(buttons, (b, btn) -> {
                b.m_130072_(btn.label(), LABEL);
                b.writeByte(btn.kind());
                b.m_130072_(btn.value(), VALUE);
            });
        }
    }

    public AppsPacket(FriendlyByteBuf buf) {
        this(buf.m_236845_(Entry::read));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_236828_(apps, (b, e) -> e.write(b));
    }

    public static void handle(AppsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Only the client passes the apps on to PhoneClient.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.apps(msg));
    }
}
