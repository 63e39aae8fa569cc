package com.valderio.phone.client.ui;

import com.valderio.phone.client.PhoneFont;
import com.valderio.phone.client.PhoneLang;
import com.valderio.phone.client.Pictures;
import com.valderio.phone.client.Thai;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Drawing helpers for the phone UI. Rounded shapes are drawn as one-pixel rectangle bands in real
 * pixels, with coordinates given in logical units.
 */
public final class Ui {
    public static final int BG = 0xFF000000;
    public static final int PANEL = 0xFF1C1C1E;
    public static final int PANEL_HI = 0xFF2C2C2E;
    public static final int TEXT = 0xFFFFFFFF;
    public static final int DIM = 0xFF8E8E93;
    public static final int BLUE = 0xFF0A84FF;
    public static final int GREEN = 0xFF30D158;
    public static final int RED = 0xFFFF453A;
    public static final int ORANGE = 0xFFFF9F0A;

    /** Integer pixels per logical unit. */
    public static int scale() {
        // Rounded to the nearest whole number and never below 1, so a fractional scale snaps to an
        // integer.
        return (int) Math.max(1, Math.round(Minecraft.m_91087_().m_91268_().m_85449_()));
    }

    /**
     * Horizontal inset of row {@code row} inside a corner of radius {@code r}, measured at the
     * row's centre.
     */
    private static int inset(int r, int row) {
        // Distance from the corner circle's centre to this row's centre, so the inset is sampled
        // mid-row. With r=4, row 0 gives dy=3.5 and an inset of 2; row 3 gives dy=0.5 and an inset
        // of 0.
        double dy = r - row - 0.5;
        return (int) Math.round(r - Math.sqrt(Math.max(0, r * r - dy * dy)));
    }

    /** A rectangle with rounded corners. */
    public static void round(GuiGraphics g, float x0, float y0, float x1, float y1,
                             float radius, int color) {
        int k = scale();
        int ax = Math.round(x0 * k), ay = Math.round(y0 * k);
        int bx = Math.round(x1 * k), by = Math.round(y1 * k);
        // An empty or reversed box draws nothing.
        if (bx <= ax || by <= ay) return;
        // The radius is capped at half the shorter side, so the top and bottom corner bands never
        // overlap.
        int r = Math.min(Math.round(radius * k), Math.min((bx - ax) / 2, (by - ay) / 2));

        // Scaling by 1/k lets the fills below use real-pixel coordinates.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(1f / k, 1f / k, 1);
        g.m_286007_(() -> {
            // The straight middle band exists only when the corners leave a gap; with r at half
            // the height it is skipped.
            if (by - r > ay + r) g.m_280509_(ax, ay + r, bx, by - r, color);
            for (int i = 0; i < r; i++) {
                int in = inset(r, i);
                g.m_280509_(ax + in, ay + i, bx - in, ay + i + 1, color);
                g.m_280509_(ax + in, by - i - 1, bx - in, by - i, color);
            }
        });
        g.m_280168_().m_85849_();
    }

    /** The same, shaded from {@code top} to {@code bottom}. */
    public static void roundGradient(GuiGraphics g, float x0, float y0, float x1, float y1,
                                     float radius, int top, int bottom) {
        int k = scale();
        int ax = Math.round(x0 * k), ay = Math.round(y0 * k);
        int bx = Math.round(x1 * k), by = Math.round(y1 * k);
        int h = by - ay;
        if (bx <= ax || h <= 0) return;
        int r = Math.min(Math.round(radius * k), Math.min((bx - ax) / 2, h / 2));

        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(1f / k, 1f / k, 1);
        g.m_286007_(() -> {
            for (int row = 0; row < h; row++) {
                // Rows within r of either edge take the corner inset, mirrored for the bottom
                // corners.
                int in = row < r ? inset(r, row) : (row >= h - r ? inset(r, h - 1 - row) : 0);
                // The colour is sampled at the row centre; with h=10, row 0 uses t=0.05.
                int color = mix(top, bottom, (row + 0.5f) / h);
                g.m_280509_(ax + in, ay + row, bx - in, ay + row + 1, color);
            }
        });
        g.m_280168_().m_85849_();
    }

    /** Only the four corner wedges outside a rounded rectangle, for masking. */
    public static void corners(GuiGraphics g, float x0, float y0, float x1, float y1,
                               float radius, int color) {
        int k = scale();
        int ax = Math.round(x0 * k), ay = Math.round(y0 * k);
        int bx = Math.round(x1 * k), by = Math.round(y1 * k);
        // There is no empty check here, but a reversed or empty box gives r <= 0, so the loop
        // below draws nothing.
        int r = Math.min(Math.round(radius * k), Math.min((bx - ax) / 2, (by - ay) / 2));

        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(1f / k, 1f / k, 1);
        g.m_286007_(() -> {
            for (int i = 0; i < r; i++) {
                int in = inset(r, i);
                // Rows with no inset have no wedge outside the curve.
                if (in <= 0) continue;
                g.m_280509_(ax, ay + i, ax + in, ay + i + 1, color);
                g.m_280509_(bx - in, ay + i, bx, ay + i + 1, color);
                g.m_280509_(ax, by - i - 1, ax + in, by - i, color);
                g.m_280509_(bx - in, by - i - 1, bx, by - i, color);
            }
        });
        g.m_280168_().m_85849_();
    }

    /** A filled circle. */
    public static void circle(GuiGraphics g, float cx, float cy, float radius, int color) {
        round(g, cx - radius, cy - radius, cx + radius, cy + radius, radius, color);
    }

    /** A ring between the radii {@code outer} and {@code inner}, in logical units. */
    public static void ring(GuiGraphics g, float cx, float cy, float outer, float inner, int color) {
        int k = scale();
        float ox = cx * k, oy = cy * k;
        float ro = outer * k, ri = inner * k;
        int top = Math.round(oy - ro), bottom = Math.round(oy + ro);

        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(1f / k, 1f / k, 1);
        g.m_286007_(() -> {
            for (int row = top; row < bottom; row++) {
                float dy = row + 0.5f - oy;
                float wo = (float) Math.sqrt(Math.max(0, ro * ro - dy * dy));
                // Only rows that cross the inner circle get a hole; the others are one solid span.
                float wi = Math.abs(dy) < ri ? (float) Math.sqrt(ri * ri - dy * dy) : 0;
                int l0 = Math.round(ox - wo), r0 = Math.round(ox + wo);
                if (wi <= 0) {
                    g.m_280509_(l0, row, r0, row + 1, color);
                    continue;
                }
                g.m_280509_(l0, row, Math.round(ox - wi), row + 1, color);
                g.m_280509_(Math.round(ox + wi), row, r0, row + 1, color);
            }
        });
        g.m_280168_().m_85849_();
    }

    public static int mix(int a, int b, float t) {
        t = Math.max(0, Math.min(1, t));
        int out = 0;
        // Each of the four bytes, alpha included, is blended on its own. mix(0xFF000000,
        // 0xFFFFFFFF, 0.5f) gives 0xFF808080.
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
            out |= (Math.round(ca + (cb - ca) * t)) << shift;
        }
        return out;
    }

    public static int alpha(int color, float factor) {
        int a = (color >>> 24) & 0xFF;
        // Only alpha is scaled and RGB is kept; 0x80 alpha at factor 0.5 becomes 0x40.
        return (Math.round(a * Math.max(0, Math.min(1, factor))) << 24) | (color & 0x00FFFFFF);
    }

    /** The phone's font rather than the client's. */
    public static Font font() {
        return PhoneFont.get();
    }

    /**
     * The line advance for a block of text, in logical pixels. Thai text in the phone font gets a
     * taller line.
     */
    public static int line(String text) {
        return PhoneFont.active() && Thai.has(text) ? 11 : 9;
    }

    public static int line(Component text) {
        return line(text.getString());
    }

    /** Wraps text to a width and draws it, returning the y just below the last line. */
    public static int paragraph(GuiGraphics g, Component text, int x, int y, int room, int color) {
        Font font = font();
        // The line pitch is chosen once from the whole text, not per wrapped line.
        int pitch = line(text);
        for (FormattedCharSequence part : font.m_92923_(text, room)) {
            g.m_280649_(font, part, x, y, color, false);
            y += pitch;
        }
        return y;
    }

    /** The same, each line centred on {@code cx}. */
    public static int centered(GuiGraphics g, Component text, int cx, int y, int room, int color) {
        Font font = font();
        int pitch = line(text);
        for (FormattedCharSequence part : font.m_92923_(text, room)) {
            g.m_280649_(font, part, cx - font.m_92724_(part) / 2, y, color, false);
            y += pitch;
        }
        return y;
    }

    public static void text(GuiGraphics g, String s, int x, int y, int color) {
        g.m_280056_(font(), s, x, y, color, false);
    }

    public static void text(GuiGraphics g, Component c, int x, int y, int color) {
        g.m_280614_(font(), c, x, y, color, false);
    }

    public static void center(GuiGraphics g, Component c, int cx, int y, int color) {
        g.m_280614_(font(), c, cx - font().m_92852_(c) / 2, y, color, false);
    }

    public static void right(GuiGraphics g, Component c, int rx, int y, int color) {
        g.m_280614_(font(), c, rx - font().m_92852_(c), y, color, false);
    }

    /**
     * Draws text at {@code scale} times its normal size, centred on {@code cx} with top at {@code
     * y}.
     */
    public static void big(GuiGraphics g, Component c, float cx, float y, int color, int scale) {
        g.m_280168_().m_85836_();
        // Translate before scale, so the centring offset below is in unscaled text units.
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280614_(font(), c, -font().m_92852_(c) / 2, 0, color, false);
        g.m_280168_().m_85849_();
    }

    public static String clip(String s, int width) {
        Font font = font();
        if (font.m_92895_(s) <= width) return s;
        String ellipsis = "...";
        // The width left for the text is clamped at 0, so a tiny width still returns at least the
        // ellipsis.
        return font.m_92834_(s, Math.max(0, width - font.m_92895_(ellipsis))) + ellipsis;
    }

    public static Component bold(String s) {
        return Component.m_237113_(s).m_130940_(ChatFormatting.BOLD);
    }

    /** A pill with a number on it; above 99 it shows "99+". */
    public static void badge(GuiGraphics g, float cx, float cy, int n, int color) {
        String s = n > 99 ? "99+" : String.valueOf(n);
        // A minimum width of 9 keeps one or two digits a circle of radius 4.5.
        int w = Math.max(9, font().m_92895_(s) + 4);
        round(g, cx - w / 2f, cy - 4.5f, cx + w / 2f, cy + 4.5f, 4.5f, color);
        g.m_280056_(font(), s, Math.round(cx - font().m_92895_(s) / 2f), Math.round(cy - 3.5f), 0xFFFFFFFF, false);
    }

    public static void toggle(GuiGraphics g, int x, int y, boolean on) {
        round(g, x, y, x + 20, y + 11, 5.5f, on ? 0xFF30D158 : 0xFF3A3A3C);
        // The knob has radius 4.5 and sits 5.5 in from the chosen end of the 20x11 track.
        circle(g, on ? x + 14.5f : x + 5.5f, y + 5.5f, 4.5f, TEXT);
    }

    private static final Map<UUID, ResourceLocation> SKINS = new HashMap<>();

    /**
     * The skin this player has in the loaded world or the tab list, otherwise the last one seen;
     * null if none is known.
     */
    @Nullable
    public static ResourceLocation known(UUID id) {
        Minecraft mc = Minecraft.m_91087_();
        // A player loaded in the world takes precedence over the tab list.
        if (mc.f_91073_ != null && mc.f_91073_.m_46003_(id) instanceof AbstractClientPlayer player) {
            ResourceLocation skin = mc.m_91290_().m_114382_(player).m_5478_(player);
            SKINS.put(id, skin);
            return skin;
        }
        ClientPacketListener connection = mc.m_91403_();
        PlayerInfo info = connection == null ? null : connection.m_104949_(id);
        if (info != null) {
            ResourceLocation skin = info.m_105337_();
            SKINS.put(id, skin);
            return skin;
        }
        // Entries are only added, never removed, in this class, so a player's last skin outlives
        // their leaving.
        return SKINS.get(id);
    }

    public static ResourceLocation skin(UUID id) {
        ResourceLocation known = known(id);
        return known != null ? known : DefaultPlayerSkin.m_118627_(id);
    }

    public static void avatar(GuiGraphics g, @Nullable UUID id, String name, int x, int y, int size, int bg) {
        float r = size / 2f;
        if (id != null) {
            // A chosen photo takes precedence over the face.
            Pictures.Slot photo = Pictures.image(Pictures.photo(id));
            if (photo != null) {
                photo(g, photo, x + r, y + r, r);
                return;
            }
            ResourceLocation skin = known(id);
            // The saved face is used only when no skin is known.
            Pictures.Slot face = skin == null ? Pictures.image(Pictures.face(id)) : null;
            if (face != null) {
                // The saved face image is drawn as two layers, its left half and then its right
                // half over it.
                disc(g, face.location(), x + r, y + r, r, new float[]{0, 0, 0.5f, 1}, new float[]{0.5f, 0, 1, 1});
            } else {
                face(g, skin != null ? skin : DefaultPlayerSkin.m_118627_(id), x + r, y + r, r);
            }
            return;
        }
        // Without an id: the first letter on a colour picked from the name.
        int base = AVATARS[Math.floorMod(name.hashCode(), AVATARS.length)];
        roundGradient(g, x, y, x + size, y + size, r, mix(base, 0xFFFFFFFF, 0.16f), mix(base, 0xFF000000, 0.16f));
        String letter = initial(name);
        if (letter.isEmpty()) {
            Glyphs.PERSON.center(g, x + size / 2f, y + size / 2f, size * 0.56f, 0xE6FFFFFF);
        } else {
            // Text is doubled from a size of 30 upward, and the y offset of 3.5 units per step
            // keeps it roughly centred.
            int s = size >= 30 ? 2 : 1;
            big(g, Component.m_237113_(letter), x + size / 2f, y + size / 2f - 3.5f * s, 0xFFFFFFFF, s);
        }
    }

    /** Background colours for avatars without an id. */
    private static final int[] AVATARS = {0xFF5E5CE6, 0xFFBF5AF2, 0xFFFF375F, 0xFFE8912E, 0xFF32ADE6, 0xFF30B0C7, 0xFF8E8CD8, 0xFFAC8E68};

    /**
     * The first letter of the name, upper-cased, skipping Thai leading vowels and non-spacing
     * marks; empty if the first other character is not a letter.
     */
    private static String initial(String name) {
        int i = 0;
        while (i < name.length()) {
            int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            // The range 0x0E40 to 0x0E44 covers Thai vowels written before their consonant, so the
            // consonant becomes the initial.
            if (cp >= 0x0E40 && cp <= 0x0E44 || Character.getType(cp) == Character.NON_SPACING_MARK) continue;
            if (Character.isLetter(cp)) return new String(Character.toChars(cp)).toUpperCase(Locale.ROOT);
            return "";
        }
        return "";
    }

    // The locale used for dates across the UI.
    public static Locale locale() { return PhoneLang.locale(); }

    /** An instant as local date and time in the system zone. */
    private static LocalDateTime local(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    public static String clock(long millis) {
        return DateTimeFormatter.ofPattern("HH:mm").format(local(millis));
    }

    /**
     * Today reads as a time, yesterday as a word, the last week as a weekday, the rest as a date.
     * A {@link Component} because "Yesterday" is translated.
     */
    public static Component when(long millis) {
        LocalDateTime time = local(millis);
        LocalDate day = time.toLocalDate();
        // LocalDate.now() uses the system zone, the same one as local, so day comparisons agree.
        LocalDate today = LocalDate.now();
        if (day.equals(today)) return Component.m_237113_(clock(millis));
        if (day.equals(today.minusDays(1))) return PhoneLang.tr("isaacphone.time.yesterday");
        // Today and yesterday are already handled, so this covers 2 to 6 days ago. A day later
        // than today also passes this test.
        if (day.isAfter(today.minusDays(7))) {
            return Component.m_237113_(DateTimeFormatter.ofPattern("EEE", locale()).format(time));
        }
        return Component.m_237113_(DateTimeFormatter.ofPattern("d/M/yy").format(time));
    }

    /** A short time for lists: the time today, the weekday within the last week, else day and month. */
    public static String brief(long millis) {
        LocalDateTime time = local(millis);
        LocalDate day = time.toLocalDate();
        LocalDate today = LocalDate.now();
        if (day.equals(today)) return clock(millis);
        if (day.isAfter(today.minusDays(7))) return DateTimeFormatter.ofPattern("EEE", locale()).format(time);
        return DateTimeFormatter.ofPattern("d/M").format(time);
    }

    /** "5m ago" and company: now, minutes, hours, days, then the date. */
    public static String ago(long millis) {
        // Clamped at 0, so timestamps in the future read as now.
        long seconds = Math.max(0, (System.currentTimeMillis() - millis) / 1000);
        if (seconds < 60) return PhoneLang.tr("isaacphone.ago.now").getString();
        if (seconds < 3600) return PhoneLang.tr("isaacphone.ago.m", seconds / 60).getString();
        if (seconds < 86400) return PhoneLang.tr("isaacphone.ago.h", seconds / 3600).getString();
        // 604800 seconds is seven days; counts are floored, so 7199 seconds reads as one hour.
        if (seconds < 604800) return PhoneLang.tr("isaacphone.ago.d", seconds / 86400).getString();
        return DateTimeFormatter.ofPattern("d/M").format(local(millis));
    }

    /** Whole-second counts as h:mm:ss or m:ss. */
    public static String duration(int seconds) {
        // 3725 seconds gives "1:02:05"; 125 gives "2:05".
        if (seconds >= 3600) return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** A rounded outline of the given thickness, in logical units. */
    public static void outline(GuiGraphics g, float x0, float y0, float x1, float y1, float radius, float thickness, int color) {
        int k = scale();
        int ax = Math.round(x0 * k), ay = Math.round(y0 * k);
        int bx = Math.round(x1 * k), by = Math.round(y1 * k);
        int h = by - ay;
        if (bx <= ax || h <= 0) return;
        // At least one real pixel thick.
        int t = Math.max(1, Math.round(thickness * k));
        int r = Math.min(Math.round(radius * k), Math.min((bx - ax) / 2, h / 2));
        // The inner corner radius shrinks by the thickness and never drops below 0.
        int ri = Math.max(0, r - t);
        int ih = h - 2 * t;

        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(1f / k, 1f / k, 1);
        g.m_286007_(() -> {
            for (int row = 0; row < h; row++) {
                int outer = row < r ? inset(r, row) : (row >= h - r ? inset(r, h - 1 - row) : 0);
                // The top and bottom t rows are solid. If 2t >= h, every row is solid.
                if (row < t || row >= h - t) {
                    g.m_280509_(ax + outer, ay + row, bx - outer, ay + row + 1, color);
                    continue;
                }
                int irow = row - t;
                // Inner rows are counted from the top of the inner box, which is ih rows tall.
                int inner = irow < ri ? inset(ri, irow) : (irow >= ih - ri ? inset(ri, ih - 1 - irow) : 0);
                int left = ax + t + inner, rght = bx - t - inner;
                // Each side piece is drawn only while a gap is left between the outer and inner
                // edges.
                if (left > ax + outer) g.m_280509_(ax + outer, ay + row, left, ay + row + 1, color);
                if (bx - outer > rght) g.m_280509_(rght, ay + row, bx - outer, ay + row + 1, color);
            }
        });
        g.m_280168_().m_85849_();
    }

    public static void hairline(GuiGraphics g, float x0, float y, float x1, int color) {
        int k = scale();
        // Drawn on the bottom real pixel of the logical row.
        int row = Math.round(y * k) + k - 1;
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(1f / k, 1f / k, 1);
        g.m_280509_(Math.round(x0 * k), row, Math.round(x1 * k), row + 1, color);
        g.m_280168_().m_85849_();
    }

    /**
     * A stroke between two radii at an angle, drawn as a rectangle rotated about the centre.
     */
    public static void bar(GuiGraphics g, float cx, float cy, float degrees, float from, float to, float width, int color) {
        int k = scale();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(degrees));
        g.m_280168_().m_85841_(1f / k, 1f / k, 1);
        // At least two real pixels wide.
        int half = Math.max(1, Math.round(width * k / 2f));
        // The rectangle spans negative y, so at 0 degrees the stroke points up from the centre.
        g.m_280509_(-half, Math.round(-to * k), half, Math.round(-from * k), color);
        g.m_280168_().m_85849_();
    }

    /** Soft light behind a disc, drawn as concentric circles that fade outwards. */
    public static void glow(GuiGraphics g, float cx, float cy, float radius, float spread, int color) {
        int steps = 6;
        // The largest circle is drawn first, and the smaller ones stack over it. Alpha runs from
        // 0.08 at the outer edge to about 0.5 at the innermost, which reaches radius + spread/6.
        for (int i = steps; i >= 1; i--) {
            float t = (float) i / steps;
            circle(g, cx, cy, radius + spread * t, alpha(color, (1f - t) * 0.50f + 0.08f));
        }
    }

    /** A round face from a skin: the face layer, then the hat layer over it. */
    public static void face(GuiGraphics g, ResourceLocation skin, float cx, float cy, float r) {
        // On a 64x64 skin these UVs are pixels 8 to 16 across and down for the face, and 40 to 48
        // across for the hat. The hat is drawn second so it lies over the face.
        disc(g, skin, cx, cy, r, new float[]{0.125f, 0.125f, 0.25f, 0.25f}, new float[]{0.625f, 0.125f, 0.75f, 0.25f});
    }

    /** A photo, aspect-filled into a circle. */
    public static void photo(GuiGraphics g, Pictures.Slot photo, float cx, float cy, float r) {
        disc(g, photo.location(), cx, cy, r, cover(photo.width(), photo.height(), 1, 1));
    }

    /**
     * The UV rectangle that fills a box of the given shape without stretching, cropping the excess
     * evenly from both sides.
     */
    public static float[] cover(int w, int h, float boxW, float boxH) {
        // Both divisors are clamped so a zero height gives no division by zero. For a 200x100
        // image in a square box, image=2 and span=0.5, so u runs from 0.25 to 0.75.
        float image = (float) w / Math.max(1, h);
        float box = boxW / Math.max(0.001f, boxH);
        if (image > box) {
            float span = box / image;
            return new float[]{(1 - span) / 2, 0, (1 + span) / 2, 1};
        }
        float span = image / box;
        return new float[]{0, (1 - span) / 2, 1, (1 + span) / 2};
    }

    private static void disc(GuiGraphics g, ResourceLocation texture, float cx, float cy, float r,
                             float[]... layers) {
        int k = scale();
        // Strip edges are snapped to whole real pixels, then converted back to logical units.
        float ox = cx * k, oy = cy * k, rr = r * k;
        float left = ox - rr, top = oy - rr;
        int first = Math.round(top), last = Math.round(oy + rr);

        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        // quad writes only a position and a texture coordinate per vertex, so the format begun
        // here has to hold exactly those.
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Every layer covers the whole disc, and later layers blend over earlier ones; all of them
        // go out in the single upload below.
        for (float[] uv : layers) {
            for (int row = first; row < last; row++) {
                float dy = row + 0.5f - oy;
                // Each strip takes the chord at its centre.
                float half = (float) Math.sqrt(Math.max(0, rr * rr - dy * dy));
                int x0 = Math.round(ox - half);
                int x1 = Math.round(ox + half);
                if (x1 <= x0) continue;
                // U and V follow the pixel's offset across the full diameter 2*rr, so snapped
                // strip edges still sample the matching part of the texture.
                float ua = uv[0] + (x0 - left) / (2 * rr) * (uv[2] - uv[0]);
                float ub = uv[0] + (x1 - left) / (2 * rr) * (uv[2] - uv[0]);
                float va = uv[1] + (row - top) / (2 * rr) * (uv[3] - uv[1]);
                float vb = uv[1] + ((row + 1) - top) / (2 * rr) * (uv[3] - uv[1]);
                // The pose is not scaled here, unlike the fills, so real-pixel edges are divided
                // back by k into logical units.
                quad(b, m, (float) x0 / k, (float) row / k, (float) x1 / k, (float) (row + 1) / k, ua, va, ub, vb);
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.disableBlend();
    }

    /** Fills a rounded rect with a picture, aspect-filled ({@link #cover}). */
    public static void picture(GuiGraphics g, Pictures.Slot picture, float x0, float y0, float x1, float y1, float radius) {
        RenderSystem.setShaderTexture(0, picture.location());
        rounded(g, picture.width(), picture.height(), x0, y0, x1, y1, radius, false);
    }

    /** The same fill as {@link #picture} for a texture id, flipped vertically. */
    public static void surface(GuiGraphics g, int texture, int tw, int th, float x0, float y0, float x1, float y1, float radius) {
        RenderSystem.setShaderTexture(0, texture);
        rounded(g, tw, th, x0, y0, x1, y1, radius, true);
    }

    /** An aspect-filled rounded rect over whatever texture is bound. */
    private static void rounded(GuiGraphics g, int tw, int th, float x0, float y0, float x1, float y1, float radius, boolean flip) {
        int k = scale();
        int ax = Math.round(x0 * k), ay = Math.round(y0 * k);
        int bx = Math.round(x1 * k), by = Math.round(y1 * k);
        int w = bx - ax, h = by - ay;
        if (w <= 0 || h <= 0) return;
        float[] uv = cover(tw, th, w, h);
        // Mirroring V draws the texture upside down; the crop from cover still applies.
        if (flip) uv = new float[]{uv[0], 1 - uv[1], uv[2], 1 - uv[3]};
        int r = Math.min(Math.round(radius * k), Math.min(w / 2, h / 2));

        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        for (int row = 0; row < h; row++) {
            int in = row < r ? inset(r, row) : (row >= h - r ? inset(r, h - 1 - row) : 0);
            // U is trimmed in step with the inset, so corner rows crop the picture instead of
            // squeezing it.
            float ua = uv[0] + (uv[2] - uv[0]) * in / w;
            float ub = uv[0] + (uv[2] - uv[0]) * (w - in) / w;
            float va = uv[1] + (uv[3] - uv[1]) * row / h;
            float vb = uv[1] + (uv[3] - uv[1]) * (row + 1) / h;
            quad(b, m, (float) (ax + in) / k, (float) (ay + row) / k, (float) (bx - in) / k, (float) (ay + row + 1) / k, ua, va, ub, vb);
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.disableBlend();
    }

    private static void quad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1) {
        // Corners go top-left, bottom-left, bottom-right, top-right.
        b.m_252986_(m, x0, y0, 0).m_7421_(u0, v0).m_5752_();
        b.m_252986_(m, x0, y1, 0).m_7421_(u0, v1).m_5752_();
        b.m_252986_(m, x1, y1, 0).m_7421_(u1, v1).m_5752_();
        b.m_252986_(m, x1, y0, 0).m_7421_(u1, v0).m_5752_();
    }

    /** Drawn glyphs for the digits 0 to 9. */
    private static final Glyph[] DIGITS = {Glyphs.D0, Glyphs.D1, Glyphs.D2, Glyphs.D3, Glyphs.D4,
            Glyphs.D5, Glyphs.D6, Glyphs.D7, Glyphs.D8, Glyphs.D9};

    private static Glyph digit(char c) {
        // Anything that is not a digit maps to the colon glyph.
        return c >= '0' && c <= '9' ? DIGITS[c - '0'] : Glyphs.COLON;
    }

    /** The width {@link #numerals} will take. */
    public static float numeralWidth(String s, float height) {
        float gap = height * 0.14f;
        float w = 0;
        // The 14% gap comes only between glyphs. numerals adds the same gaps, so both must change
        // together.
        for (int i = 0; i < s.length(); i++) w += digit(s.charAt(i)).width(height) + (i > 0 ? gap : 0);
        return w;
    }

    /**
     * A time such as "10:42" or "5:03:07" in drawn digit glyphs, centred on {@code cx}; anything
     * other than a digit is drawn as a colon.
     */
    public static void numerals(GuiGraphics g, String s, float cx, float top, float height, int color) {
        float gap = height * 0.14f;
        float x = cx - numeralWidth(s, height) / 2;
        for (int i = 0; i < s.length(); i++) {
            Glyph glyph = digit(s.charAt(i));
            glyph.draw(g, x, top, height, color);
            x += glyph.width(height) + gap;
        }
    }

    /** The opaque colour for a hue in degrees and a saturation and lightness from 0 to 1. */
    public static int hsl(float h, float s, float l) {
        float a = s * Math.min(l, 1 - l);
        return 0xFF000000 | (channel(0, h, a, l) << 16) | (channel(8, h, a, l) << 8) | channel(4, h, a, l);
    }

    private static int channel(int n, float h, float a, float l) {
        // The double modulo keeps k in [0, 12) even for negative hues. Channels n=0, 8 and 4 give
        // red, green and blue; hsl(0, 1, 0.5) comes out as 0xFFFF0000.
        float k = ((n + h / 30f) % 12 + 12) % 12;
        float v = l - a * Math.max(-1, Math.min(Math.min(k - 3, 9 - k), 1));
        return Math.round(Math.max(0, Math.min(1, v)) * 255);
    }

    private Ui() {
    }
}
