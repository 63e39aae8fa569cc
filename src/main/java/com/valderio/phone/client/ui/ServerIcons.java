package com.valderio.phone.client.ui;

import com.valderio.phone.net.AppsPacket;

/** Glyph and colour picks for server-defined apps. */
public final class ServerIcons {
    static final Glyph[] GLYPHS = {
            Glyphs.STAR, Glyphs.FLAG, Glyphs.GLOBE, Glyphs.HOME, Glyphs.MAP, Glyphs.BOOK, Glyphs.TROPHY,
            Glyphs.BAG, Glyphs.SWORD, Glyphs.SHIELD, Glyphs.MEGAPHONE, Glyphs.BELL, Glyphs.CHAT, Glyphs.GROUP,
            Glyphs.CAMERA, Glyphs.PHOTO, Glyphs.HEART, Glyphs.SPARKLE, Glyphs.BOLT, Glyphs.FLAME, Glyphs.CLOCK,
            Glyphs.GAMEPAD, Glyphs.PIN, Glyphs.COMPASS
    };

    /**
     * AppsPacket.icon clamps any server icon index to 0..23, and the modulo keeps it inside the 24
     * glyphs, so icon 30 is clamped to 23 and picks GLYPHS[23], COMPASS.
     */
    public static Glyph glyph(int id) {
        return GLYPHS[AppsPacket.icon(id) % GLYPHS.length];
    }

    public static int color(int id) {
        // Unlike glyph, there is no wrap here: the colour index goes straight into
        // AppsPacket.COLORS.
        return AppsPacket.COLORS[AppsPacket.color(id)];
    }

    private ServerIcons() {}
}
