/*
 * Static drawing and formatting helpers for a phone screen drawn inside the Minecraft client.
 * Shape methods convert logical coordinates into physical pixels using the scale from scale().
 * They temporarily scale the pose by 1/k and fill the shape one pixel row at a time, so curves
 * stay crisp at any GUI scale. Textured shapes (disc, rounded, region) build quads directly into
 * the shared tesselator buffer and upload it themselves. The caller must bind the texture before
 * rounded() runs. The remaining helpers choose the phone font, resolve player skins through a
 * per-id cache, format times relative to today, and draw clock numerals.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.Ink;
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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public final class Ui {
    /**
     * Opaque ARGB palette shared by the screens; every colour below has alpha 0xFF.
     */
    public static final int BG = 0xFF000000;
    public static final int PANEL = 0xFF1C1C1E;
    public static final int PANEL_HI = 0xFF2C2C2E;
    public static final int TEXT = 0xFFFFFFFF;
    public static final int DIM = 0xFF8E8E93;
    public static final int BLUE = 0xFF0A84FF;
    public static final int GREEN = 0xFF30D158;
    public static final int RED = 0xFFFF453A;
    public static final int ORANGE = 0xFFFF9F0A;

    /** Background colours for avatars without an id. */
    private static final int[] AVATARS = {
            0xFF5E5CE6, 0xFFBF5AF2, 0xFFFF375F, 0xFFE8912E,
            0xFF32ADE6, 0xFF30B0C7, 0xFF8E8CD8, 0xFFAC8E68};

    /**
     * Last skin resolved for each player id, so a player who has left the world and the player
     * list still shows the same skin later.
     */
    private static final Map<UUID, ResourceLocation> SKINS = new HashMap<>();

    /**
     * UV rectangles {u0, v0, u1, v1} in texture fractions, drawn as two layers by disc(). On a
     * 64-pixel skin these cover pixels 8–16 for the face and 40–48 across for the hat layer, both
     * on rows 8–16.
     */
    private static final float[] FACE = {1 / 8F, 1 / 8F, 2 / 8F, 2 / 8F};
    private static final float[] HAT = {5 / 8F, 1 / 8F, 6 / 8F, 2 / 8F};

    /**
     * Client scale factor rounded to a whole number and never below 1. Every shape helper
     * multiplies logical units by this to get physical pixels.
     */
    public static int scale() {
        return (int) Math.max(1, Math.round(Minecraft.m_91087_().m_91268_().m_85449_()));
    }

    // Horizontal indent of a pixel row inside a quarter circle of radius r.
    private static int inset(int r, int row) {
        // Measures from the pixel-row centre, hence the 0.5. Rounding gives these insets for r = 4
        // and rows 0..3: 2, 1, 0, 0. The sqrt argument is clamped so it never goes negative.
        double dist = r - row - 0.5;
        return (int) Math.round(r - Math.sqrt(Math.max(0, r * r - dist * dist)));
    }

    /** A rectangle with rounded corners. */
    public static void round(GuiGraphics g, float x0, float y0, float x1, float y1,
                             float radius, int color) {
        // Corners are rounded to whole physical pixels before drawing, so adjacent shapes drawn
        // with the same logical edges line up exactly.
        int k = scale();
        int left = Math.round(x0 * k);
        int top = Math.round(y0 * k);
        int right = Math.round(x1 * k);
        int bottom = Math.round(y1 * k);
        if (right <= left || bottom <= top) return;
        // The radius is capped at half the shorter side. Example: a 10x6 box with radius 5 at k=2
        // becomes 20x12 pixels, so r = min(10, 10, 6) = 6.
        int r = Math.min(Math.round(radius * k), Math.min((right - left) / 2, (bottom - top) / 2));
        // Scaling the pose by 1/k lets the fills below take physical-pixel coordinates. The
        // matching pop at the end must stay paired with this push.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(1f / k, 1f / k, 1f);
        g.m_286007_(() -> {
            // Draws the straight middle band only when the two arcs leave rows between them. In
            // the 20x12 example, bottom-6 equals top+6, so the arc rows cover the whole height.
            if (bottom - r > top + r) {
                g.m_280509_(left, top + r, right, bottom - r, color);
            }
            // Each arc row is mirrored: row n from the top and row n from the bottom use the same
            // inset.
            for (int row = 0; row < r; row++) {
                int inset = inset(r, row);
                g.m_280509_(left + inset, top + row, right - inset, top + row + 1, color);
                g.m_280509_(left + inset, bottom - row - 1, right - inset, bottom - row, color);
            }
        });
        g.m_280168_().m_85849_();
    }

    /** The same, shaded from {@code top} to {@code bottom}. */
    public static void roundGradient(GuiGraphics g, float x0, float y0, float x1, float y1,
                                     float radius, int top, int bottom) {
        int k = scale();
        int left = Math.round(x0 * k);
        int y = Math.round(y0 * k);
        int right = Math.round(x1 * k);
        int bottomPx = Math.round(y1 * k);
        int height = bottomPx - y;
        if (right <= left || height <= 0) return;
        // Same radius cap as round(). Here every row is drawn by the single loop, because each row
        // needs its own colour.
        int r = Math.min(Math.round(radius * k), Math.min((right - left) / 2, height / 2));
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(1f / k, 1f / k, 1f);
        g.m_286007_(() -> {
            for (int row = 0; row < height; row++) {
                // Top r rows and bottom r rows take the arc inset, measured from the nearer edge.
                // Middle rows have no inset.
                int inset = row < r ? inset(r, row) : row >= height - r ? inset(r, height - 1 - row) : 0;
                // Samples the gradient at the row centre. Row 0 of 10 uses t = 0.05, not exactly
                // the top colour.
                int color = mix(top, bottom, (row + 0.5f) / height);
                g.m_280509_(left + inset, y + row, right - inset, y + row + 1, color);
            }
        });
        g.m_280168_().m_85849_();
    }

    /**
     * Paints only the area outside the rounded arcs in each corner. This masks a square shape's
     * corners with the given colour. With a zero or negative radius, nothing is drawn.
     */
    public static void corners(GuiGraphics g, float x0, float y0, float x1, float y1,
                               float radius, int color) {
        int k = scale();
        int left = Math.round(x0 * k);
        int top = Math.round(y0 * k);
        int right = Math.round(x1 * k);
        int bottom = Math.round(y1 * k);
        int r = Math.min(Math.round(radius * k), Math.min((right - left) / 2, (bottom - top) / 2));
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(1f / k, 1f / k, 1f);
        g.m_286007_(() -> {
            for (int row = 0; row < r; row++) {
                int inset = inset(r, row);
                // Rows whose arc reaches the edge leave nothing to mask, so they are skipped.
                if (inset <= 0) continue;
                g.m_280509_(left, top + row, left + inset, top + row + 1, color);
                g.m_280509_(right - inset, top + row, right, top + row + 1, color);
                g.m_280509_(left, bottom - row - 1, left + inset, bottom - row, color);
                g.m_280509_(right - inset, bottom - row - 1, right, bottom - row, color);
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
        // Works in float physical pixels so the centre may fall between pixels. Only the row
        // bounds and the span ends are rounded.
        int k = scale();
        float cxp = cx * k;
        float cyp = cy * k;
        float ro = outer * k;
        float ri = inner * k;
        int top = Math.round(cyp - ro);
        int bottom = Math.round(cyp + ro);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(1f / k, 1f / k, 1f);
        g.m_286007_(() -> {
            for (int row = top; row < bottom; row++) {
                float dy = row + 0.5f - cyp;
                // Half-width of the outer circle at this row's centre, clamped to zero past the
                // circle's top and bottom.
                float xo = (float) Math.sqrt(Math.max(0f, ro * ro - dy * dy));
                // The inner half-width is nonzero only on rows that cross the inner circle. There
                // the row is split into a left and a right segment with the hole between them.
                float xi = Math.abs(dy) < ri ? (float) Math.sqrt(ri * ri - dy * dy) : 0f;
                int l0 = Math.round(cxp - xo);
                int r0 = Math.round(cxp + xo);
                if (xi <= 0) {
                    g.m_280509_(l0, row, r0, row + 1, color);
                } else {
                    g.m_280509_(l0, row, Math.round(cxp - xi), row + 1, color);
                    g.m_280509_(Math.round(cxp + xi), row, r0, row + 1, color);
                }
            }
        });
        g.m_280168_().m_85849_();
    }

    /**
     * Linear blend of two ARGB colours, byte by byte, with alpha included and t clamped to 0..1.
     * Example: mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 127.5 for each colour channel, rounded to
     * 128, so the result is 0xFF808080.
     */
    public static int mix(int a, int b, float t) {
        t = Math.max(0, Math.min(1, t));
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = a >>> shift & 0xFF;
            int cb = b >>> shift & 0xFF;
            // Each blended channel stays within 0..255, so OR-ing it in at its shift never spills
            // into a neighbouring byte.
            out |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return out;
    }

    /**
     * Scales the colour's existing alpha rather than replacing it. Example: alpha(0xFF0A84FF,
     * 0.5f) gives round(127.5) = 128 and returns 0x800A84FF.
     */
    public static int alpha(int color, float a) {
        int base = color >>> 24 & 0xFF;
        return Math.round(base * Math.max(0, Math.min(1, a))) << 24 | (color & 0x00FFFFFF);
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
        // Returns 11 for Thai text when the phone font is active, otherwise 9.
        return PhoneFont.active() && Thai.has(text) ? 8 + 3 : 9;
    }

    public static int line(Component text) {
        return line(text.getString());
    }

    /** Wraps text to a width and draws it, returning the y just below the last line. */
    public static int paragraph(GuiGraphics g, Component text,
                                int x, int y, int room, int color) {
        // Uses the phone font for both wrapping and drawing, so the wrap width matches what is
        // drawn.
        Font f = font();
        int pitch = line(text);
        // Wraps to the width in room. Each wrapped line advances y by the same pitch, chosen from
        // the whole text. Empty text returns y unchanged.
        for (FormattedCharSequence part : f.m_92923_(text, room)) {
            g.m_280649_(f, part, x, y, color, false);
            y += pitch;
        }
        return y;
    }

    /** The same, each line centred on {@code cx}. */
    public static int centered(GuiGraphics g, Component text,
                               int cx, int y, int room, int color) {
        Font f = font();
        int pitch = line(text);
        for (FormattedCharSequence part : f.m_92923_(text, room)) {
            // Each wrapped line is centred on its own measured width, so short last lines stay
            // centred.
            g.m_280649_(f, part, cx - f.m_92724_(part) / 2, y, color, false);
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
        // Shifts left by half the measured width. Integer division drops an odd pixel to the left.
        g.m_280614_(font(), c, cx - font().m_92852_(c) / 2, y, color, false);
    }

    public static void right(GuiGraphics g, Component c, int rx, int y, int color) {
        g.m_280614_(font(), c, rx - font().m_92852_(c), y, color, false);
    }

    /**
     * Draws text at {@code scale} times its normal size, centred on {@code cx} with top at {@code
     * y}.
     */
    public static void big(GuiGraphics g, Component c, float cx, float y,
                           int color, int scale) {
        // Translate, then scale, so the text is centred at (cx, y). The offset of half the
        // unscaled width becomes half the scaled width after the matrix.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280614_(font(), c, -font().m_92852_(c) / 2, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Returns s unchanged when it fits. Otherwise it keeps the longest prefix that fits in the
     * width minus the width of "...", then appends the dots.
     */
    public static String clip(String s, int width) {
        Font f = font();
        if (f.m_92895_(s) <= width) return s;
        String dots = "...";
        // The room is floored at 0, so a width narrower than the dots yields just "...".
        return f.m_92834_(s, Math.max(0, width - f.m_92895_(dots))) + dots;
    }

    public static Component bold(String s) {
        return strong(Component.m_237113_(s));
    }

    /**
     * The phone font draws emphasis with its own STRONG font style. The client font falls back to
     * bold formatting.
     */
    public static MutableComponent strong(MutableComponent c) {
        return PhoneFont.active()
                ? c.m_130938_(s -> s.m_131150_(PhoneFont.STRONG))
                : c.m_130940_(ChatFormatting.BOLD);
    }

    /** A pill with a number on it; above 99 it shows "99+". */
    public static void badge(GuiGraphics g, float cx, float cy, int n, int color) {
        String s = n > 99 ? "99+" : String.valueOf(n);
        // At least 9 wide so single digits give a circle. Wider text adds 2 units of padding on
        // each side.
        int w = Math.max(9, font().m_92895_(s) + 4);
        round(g, cx - w / 2f, cy - 4.5f, cx + w / 2f, cy + 4.5f, 4.5f, color);
        // The label is centred using the same font width as the pill. Its top sits 3.5 units above
        // cy.
        g.m_280056_(font(), s, Math.round(cx - font().m_92895_(s) / 2f), Math.round(cy - 3.5f), 0xFFFFFFFF, false);
    }

    /**
     * A 20x11 track. The 4.5-radius knob is centred at x+14.5 when on and at x+5.5 when off,
     * leaving 1 unit of track around it.
     */
    public static void toggle(GuiGraphics g, int x, int y, boolean on) {
        round(g, x, y, x + 20, y + 11, 5.5f, on ? GREEN : 0xFF3A3A3C);
        circle(g, on ? x + 14.5f : x + 5.5f, y + 5.5f, 4.5f, TEXT);
    }

    @Nullable
    public static ResourceLocation known(UUID id) {
        Minecraft mc = Minecraft.m_91087_();
        // The pattern match fails for a null result or a non-player entity, so the search moves on
        // to the player list.
        if (mc.f_91073_ != null && mc.f_91073_.m_46003_(id) instanceof AbstractClientPlayer p) {
            ResourceLocation skin = mc.m_91290_().m_114382_(p).m_5478_(p);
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
        return SKINS.get(id);
    }

    public static ResourceLocation skin(UUID id) {
        // Never null: ids with no known skin get the client's default skin for that id.
        ResourceLocation known = known(id);
        return known != null ? known : DefaultPlayerSkin.m_118627_(id);
    }

    public static void avatar(GuiGraphics g, @Nullable UUID id, String name, int x, int y, int size, int bg) {
        // A corner radius of half the size turns the rounded square into a circle.
        avatar(g, id, name, x, y, size, bg, size / 2f);
    }

    /**
     * Chooses the image in a fixed order: uploaded photo, then a stored face picture, then the
     * player's skin, then the default skin. A null id instead gets a coloured tile showing the
     * name's initial.
     */
    public static void avatar(GuiGraphics g, @Nullable UUID id, String name, int x, int y, int size, int bg,
                              float corner) {
        float r = size / 2f;
        if (id != null) {
            Pictures.Slot photo = Pictures.image(Pictures.photo(id));
            if (photo != null) {
                // The photo is cropped to a square so it is not stretched.
                disc(g, photo.location(), x + r, y + r, r, corner,
                        new float[][]{cover(photo.width(), photo.height(), 1, 1)});
                return;
            }
            ResourceLocation skin = known(id);
            // A stored face picture is tried only when no skin is known for the player.
            Pictures.Slot face = skin == null ? Pictures.image(Pictures.face(id)) : null;
            if (face != null) {
                // The face picture's left half and right half are drawn as two layers, in the same
                // order as FACE and HAT on a skin.
                disc(g, face.location(), x + r, y + r, r, corner,
                        new float[]{0, 0, .5f, 1}, new float[]{.5f, 0, 1, 1});
            } else {
                ResourceLocation texture = skin != null ? skin : DefaultPlayerSkin.m_118627_(id);
                disc(g, texture, x + r, y + r, r, corner, FACE, HAT);
            }
            return;
        }
        // floorMod keeps the index non-negative for negative hash codes.
        int base = AVATARS[Math.floorMod(name.hashCode(), AVATARS.length)];
        // The gradient runs from the base colour lightened 16% toward white down to the base
        // darkened 16% toward black.
        roundGradient(g, x, y, x + size, y + size, corner, mix(base, TEXT, 0.16f), mix(base, BG, 0.16f));
        String letter = initial(name);
        if (letter.isEmpty()) {
            Glyphs.PERSON.center(g, x + size / 2f, y + size / 2f, size * 0.56f, 0xE6FFFFFF);
        } else {
            // Tiles 30 units or larger draw the letter at twice the size. The 3.5-per-step lift
            // puts the text's top above the centre so the letter sits roughly centred.
            int s = size >= 30 ? 2 : 1;
            big(g, Component.m_237113_(letter), x + size / 2f, y + size / 2f - 3.5f * s,
                    TEXT, s);
        }
    }

    /**
     * The first letter of the name, upper-cased, skipping Thai leading vowels and non-spacing
     * marks; empty if the first other character is not a letter.
     */
    private static String initial(String name) {
        // Advances by code point, so characters outside the basic plane are read whole.
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            // Skips code points 0xE40–0xE44 and non-spacing marks. Example: "éva" returns "É",
            // while " Bob" returns "" because the space is the first character not skipped.
            if (cp >= 0xE40 && cp <= 0xE44 || Character.getType(cp) == Character.NON_SPACING_MARK) {
                continue;
            }
            if (Character.isLetter(cp)) return new String(Character.toChars(cp)).toUpperCase(Locale.ROOT);
            return "";
        }
        return "";
    }

    /** The locale used for dates across the UI. */
    public static Locale locale() {
        return PhoneLang.locale();
    }

    /** An instant as local date and time in the system zone. */
    private static LocalDateTime local(long millis) {
        // Uses the JVM's default time zone, so the same instant can show different days on
        // different machines.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    public static String clock(long millis) {
        // Always a 24-hour clock, whatever the locale.
        return DateTimeFormatter.ofPattern("HH:mm").format(local(millis));
    }

    /**
     * Today reads as a time, yesterday as a word, the last week as a weekday, the rest as a date.
     * A {@link Component} because "Yesterday" is translated.
     */
    public static Component when(long millis) {
        // Works on calendar days, not elapsed hours. One minute past midnight reads as today even
        // if the message came two minutes earlier.
        LocalDateTime time = local(millis);
        var day = time.toLocalDate();
        var today = LocalDate.now();
        if (day.equals(today)) return Component.m_237113_(clock(millis));
        if (day.equals(today.minusDays(1))) {
            return PhoneLang.tr("isaacphone.time.yesterday");
        }
        // Reached only for two to six days ago, since today and yesterday returned earlier. Seven
        // days ago fails isAfter and falls to the date.
        if (day.isAfter(today.minusDays(7))) {
            return Component.m_237113_(
                    DateTimeFormatter.ofPattern("EEE", locale()).format(time));
        }
        return Component.m_237113_(
                DateTimeFormatter.ofPattern("d/M/yy").format(time));
    }

    /** A short time for lists: the time today, the weekday within the last week, else day and month. */
    public static String brief(long millis) {
        // Unlike when(), there is no yesterday case, so yesterday shows as a weekday abbreviation.
        LocalDateTime time = local(millis);
        var day = time.toLocalDate();
        var today = LocalDate.now();
        if (day.equals(today)) return clock(millis);
        if (day.isAfter(today.minusDays(7))) {
            return DateTimeFormatter.ofPattern("EEE", locale()).format(time);
        }
        return DateTimeFormatter.ofPattern("d/M").format(time);
    }

    /** "5m ago" and company: now, minutes, hours, days, then the date. */
    public static String ago(long millis) {
        // Times in the future are clamped to 0 and read as now.
        long seconds = Math.max(0, (System.currentTimeMillis() - millis) / 1000);
        if (seconds < 60) return PhoneLang.tr("isaacphone.ago.now").getString();
        // Whole units, truncated: 3599 seconds gives 59 minutes and 86399 gives 23 hours.
        if (seconds < 3600) return PhoneLang.tr("isaacphone.ago.m", seconds / 60).getString();
        if (seconds < 86400) return PhoneLang.tr("isaacphone.ago.h", seconds / 3600).getString();
        // Anything under 604800 seconds, seven days, counts in days. Older times fall through to
        // day/month.
        if (seconds < 604800) return PhoneLang.tr("isaacphone.ago.d", seconds / 86400).getString();
        return DateTimeFormatter.ofPattern("d/M").format(local(millis));
    }

    /**
     * Example: 3725 gives "1:02:05" and 125 gives "2:05". The minutes are not zero-padded in the
     * short form.
     */
    public static String duration(int seconds) {
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** A rounded outline of the given thickness, in logical units. */
    public static void outline(GuiGraphics g, float x0, float y0, float x1, float y1,
                               float radius, float thickness, int color) {
        int k = scale();
        int left = Math.round(x0 * k);
        int top = Math.round(y0 * k);
        int right = Math.round(x1 * k);
        int bottom = Math.round(y1 * k);
        int height = bottom - top;
        if (right <= left || height <= 0) return;
        // Thickness is at least one physical pixel. The inner edge's radius is the outer radius
        // minus the thickness, floored at 0.
        int t = Math.max(1, Math.round(thickness * k));
        int r = Math.min(Math.round(radius * k), Math.min((right - left) / 2, height / 2));
        int ri = Math.max(0, r - t);
        // Height of the hole inside the stroke. Inner rows are counted from the first row below
        // the top stroke.
        int ih = height - 2 * t;
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(1f / k, 1f / k, 1f);
        g.m_286007_(() -> {
            for (int row = 0; row < height; row++) {
                int outer = row < r ? inset(r, row) : row >= height - r ? inset(r, height - 1 - row) : 0;
                // The top and bottom t rows are solid, following only the outer arc.
                if (row < t || row >= height - t) {
                    g.m_280509_(left + outer, top + row, right - outer, top + row + 1, color);
                    continue;
                }
                int irow = row - t;
                // Middle rows leave a hole between the inner edges. The inner arc inset is
                // measured within the hole's own height.
                int inner = irow < ri ? inset(ri, irow) : irow >= ih - ri ? inset(ri, ih - 1 - irow) : 0;
                int mid0 = left + t + inner;
                int mid1 = right - t - inner;
                // Each side segment is drawn only when the outer edge lies left of the inner edge,
                // so thin rows near the corners draw nothing empty.
                if (mid0 > left + outer) g.m_280509_(left + outer, top + row, mid0, top + row + 1, color);
                if (right - outer > mid1) g.m_280509_(mid1, top + row, right - outer, top + row + 1, color);
            }
        });
        g.m_280168_().m_85849_();
    }

    public static void hairline(GuiGraphics g, float x0, float y, float x1, int color) {
        int k = scale();
        // Picks the last physical row of logical row y, so the line is one pixel thick at any
        // scale. Example: k=3 and y=10 give row 32, the bottom of rows 30–32.
        int row = Math.round(y * k) + k - 1;
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(1f / k, 1f / k, 1f);
        g.m_280509_(Math.round(x0 * k), row, Math.round(x1 * k), row + 1, color);
        g.m_280168_().m_85849_();
    }

    /**
     * A stroke between two radii at an angle, drawn as a rectangle rotated about the centre.
     */
    public static void bar(GuiGraphics g, float cx, float cy, float degrees,
                           float from, float to, float width, int color) {
        // The pose is translated and rotated in logical units before the 1/k scale, so only the
        // rectangle's size is in physical pixels.
        int k = scale();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(degrees));
        g.m_280168_().m_85841_(1f / k, 1f / k, 1f);
        int half = Math.max(1, Math.round(width * k / 2));
        // Negative y values make 0 degrees point straight up from the centre. The stroke runs from
        // radius from to radius to along that direction.
        g.m_280509_(-half, Math.round(-to * k), half, Math.round(-from * k), color);
        g.m_280168_().m_85849_();
    }

    /** Soft light behind a disc, drawn as concentric circles that fade outwards. */
    public static void glow(GuiGraphics g, float cx, float cy, float r, float spread, int color) {
        // Draws outermost first. The outer circle (t = 1) uses alpha factor 0.08, and the
        // innermost (t = 1/6) about 0.497, so the light builds toward the disc.
        int steps = 6;
        for (int i = steps; i >= 1; i--) {
            float t = (float) i / steps;
            circle(g, cx, cy, r + spread * t, alpha(color, (1 - t) * 0.5f + 0.08f));
        }
    }

    /** A round face from a skin: the face layer, then the hat layer over it. */
    public static void face(GuiGraphics g, ResourceLocation skin, float cx, float cy, float r) {
        // The corner equals r, so the rounded square is a full circle.
        disc(g, skin, cx, cy, r, r, FACE, HAT);
    }

    /** A photo, aspect-filled into a circle. */
    public static void photo(GuiGraphics g, Pictures.Slot photo, float cx, float cy, float r) {
        photo(g, photo, cx, cy, r, r);
    }

    public static void photo(GuiGraphics g, Pictures.Slot photo, float cx, float cy, float r, float corner) {
        disc(g, photo.location(), cx, cy, r, corner,
                new float[][]{cover(photo.width(), photo.height(), 1, 1)});
    }

    /**
     * The UV rectangle that fills a box of the given shape without stretching, cropping the excess
     * evenly from both sides.
     */
    public static float[] cover(int w, int h, float boxW, float boxH) {
        // Aspect ratios of the image and the box, each guarded against division by zero.
        float image = (float) w / Math.max(1, h);
        float box = boxW / Math.max(0.001f, boxH);
        // A wider image is cropped left and right. Example: a 200x100 image in a square box gives
        // span 0.5 and returns {0.25, 0, 0.75, 1}.
        if (image > box) {
            float span = box / image;
            return new float[]{(1 - span) / 2, 0, (1 + span) / 2, 1};
        }
        // A taller image is cropped top and bottom by the same rule.
        float span = image / box;
        return new float[]{0, (1 - span) / 2, 1, (1 + span) / 2};
    }

    // Draws each UV layer of the texture as a rounded square, one pixel row at a time.
    private static void disc(GuiGraphics g, ResourceLocation texture, float cx, float cy, float r,
                             float corner, float[]... layers) {
        int k = scale();
        float cxp = cx * k;
        float cyp = cy * k;
        float rp = r * k;
        // The corner cannot exceed the half-size, so corner = r gives a circle and a smaller
        // corner gives a rounded square.
        float cornerPx = Math.min(rp, corner * k);
        float x0 = cxp - rp;
        float y0 = cyp - rp;
        int top = Math.round(y0);
        int bottom = Math.round(cyp + rp);
        // Binds the texture, selects a shader and turns on blending before building the buffer.
        // Blending is turned off after the upload, and the next caller depends on that.
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Vertices are transformed by the current pose only. The quad coordinates are therefore
        // divided back by k into logical units rather than relying on a 1/k scale.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // All layers go into one buffer in order, so later layers, such as the hat, land over
        // earlier ones.
        for (float[] uv : layers) {
            for (int row = top; row < bottom; row++) {
                float py = row + 0.5f;
                // Distance from the row centre to the nearer top or bottom edge. Inside the corner
                // band, indent is positive and the half-width shrinks along the corner's arc.
                float dist = Math.min(py - y0, cyp + rp - py);
                float indent = cornerPx - dist;
                float span = indent > 0
                        ? rp - cornerPx
                        + (float) Math.sqrt(Math.max(0, cornerPx * cornerPx - indent * indent))
                        : rp;
                int x0i = Math.round(cxp - span);
                int x1i = Math.round(cxp + span);
                // Rows that round to zero width are skipped, so no empty quads are emitted.
                if (x1i <= x0i) continue;
                // Texture coordinates map linearly across the full 2r square. A row cut short by a
                // corner samples only the matching part of the layer's UV rectangle, with no
                // squeezing.
                float u0 = uv[0] + (x0i - x0) / (2 * rp) * (uv[2] - uv[0]);
                float u1 = uv[0] + (x1i - x0) / (2 * rp) * (uv[2] - uv[0]);
                float v0 = uv[1] + (row - y0) / (2 * rp) * (uv[3] - uv[1]);
                float v1 = uv[1] + (row + 1 - y0) / (2 * rp) * (uv[3] - uv[1]);
                quad(buf, m, (float) x0i / k, (float) row / k, (float) x1i / k, (float) (row + 1) / k,
                        u0, v0, u1, v1);
            }
        }
        BufferUploader.m_231202_(buf.m_231175_());
        RenderSystem.disableBlend();
    }

    /** Fills a rounded rect with a picture, aspect-filled ({@link #cover}). */
    public static void picture(GuiGraphics g, Pictures.Slot picture,
                               float x0, float y0, float x1, float y1, float radius) {
        // The texture is bound here because rounded() draws with whatever texture is currently
        // bound.
        RenderSystem.setShaderTexture(0, picture.location());
        rounded(g, picture.width(), picture.height(), x0, y0, x1, y1, radius, false);
    }

    /** The same fill as {@link #picture} for a texture id, flipped vertically. */
    public static void surface(GuiGraphics g, int texture, int tw, int th,
                               float x0, float y0, float x1, float y1, float radius) {
        // Same path as picture() but with a raw texture id. The flip mirrors the v coordinates.
        RenderSystem.setShaderTexture(0, texture);
        rounded(g, tw, th, x0, y0, x1, y1, radius, true);
    }

    public static void region(GuiGraphics g, ResourceLocation texture,
                              float x0, float y0, float x1, float y1,
                              float u0, float v0, float u1, float v1) {
        // Draws one textured quad without turning on blending, so it draws with whatever blend
        // state is already current.
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShader(GameRenderer::m_172817_);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        quad(buf, m, x0, y0, x1, y1, u0, v0, u1, v1);
        BufferUploader.m_231202_(buf.m_231175_());
    }

    /** An aspect-filled rounded rect over whatever texture is bound. */
    private static void rounded(GuiGraphics g, int tw, int th, float x0, float y0, float x1, float y1,
                                float radius, boolean flip) {
        int k = scale();
        int left = Math.round(x0 * k);
        int top = Math.round(y0 * k);
        int right = Math.round(x1 * k);
        int bottom = Math.round(y1 * k);
        int w = right - left;
        int h = bottom - top;
        if (w <= 0 || h <= 0) return;
        // The crop uses the box's physical-pixel shape, so the aspect fill matches what is
        // actually drawn.
        float[] uv = cover(tw, th, w, h);
        // Swaps v so the top of the box samples v = 1 and the bottom v = 0, cropped by the same
        // amount.
        if (flip) uv = new float[]{uv[0], 1 - uv[1], uv[2], 1 - uv[3]};
        int r = Math.min(Math.round(radius * k), Math.min(w / 2, h / 2));
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        for (int row = 0; row < h; row++) {
            int inset = row < r ? inset(r, row) : row >= h - r ? inset(r, h - 1 - row) : 0;
            // Each row's u range shrinks with its inset, so the corners cut the image off instead
            // of compressing it.
            float u0 = uv[0] + (uv[2] - uv[0]) * inset / w;
            float u1 = uv[0] + (uv[2] - uv[0]) * (w - inset) / w;
            float v0 = uv[1] + (uv[3] - uv[1]) * row / h;
            float v1 = uv[1] + (uv[3] - uv[1]) * (row + 1) / h;
            // Built in physical pixels and divided by k, because the pose is not rescaled here.
            quad(buf, m, (float) (left + inset) / k, (float) (top + row) / k,
                    (float) (right - inset) / k, (float) (top + row + 1) / k, u0, v0, u1, v1);
        }
        BufferUploader.m_231202_(buf.m_231175_());
        RenderSystem.disableBlend();
    }

    private static void quad(BufferBuilder buf, Matrix4f m, float x0, float y0, float x1, float y1,
                             float u0, float v0, float u1, float v1) {
        // Vertex order is top-left, bottom-left, bottom-right, top-right, matching QUADS mode.
        buf.m_252986_(m, x0, y0, 0).m_7421_(u0, v0).m_5752_();
        buf.m_252986_(m, x0, y1, 0).m_7421_(u0, v1).m_5752_();
        buf.m_252986_(m, x1, y1, 0).m_7421_(u1, v1).m_5752_();
        buf.m_252986_(m, x1, y0, 0).m_7421_(u1, v0).m_5752_();
    }

    /** Drawn glyphs for the digits 0 to 9. */
    private static final Glyph[] DIGITS = {Glyphs.D0, Glyphs.D1, Glyphs.D2, Glyphs.D3, Glyphs.D4,
            Glyphs.D5, Glyphs.D6, Glyphs.D7, Glyphs.D8, Glyphs.D9};

    private static Glyph digit(char c) {
        // Any character that is not a digit maps to the colon glyph.
        return c >= '0' && c <= '9' ? DIGITS[c - '0'] : Glyphs.COLON;
    }

    public static void spaced(GuiGraphics g, String s, float x, float top, float height,
                              float tracking, int color) {
        // Without an 'H' in the CLOCK ink, the method falls back to plain phone-font text at the
        // rounded position, ignoring height and tracking.
        if (!Ink.CLOCK.has('H')) {
            text(g, s, Math.round(x), Math.round(top), color);
            return;
        }
        // Sizes all characters so that 'H' is exactly height tall. Text is drawn on the baseline
        // at top + height.
        float scale = height / Ink.CLOCK.height('H');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Spaces are not drawn but still advance by their own width plus the tracking.
            if (c != ' ') Ink.CLOCK.text(g, c, x, top + height, scale, color);
            x += Ink.CLOCK.advance(c, scale) + tracking;
        }
    }

    /** The width {@link #numerals} will take. */
    public static float numeralWidth(String s, float height) {
        // Must advance exactly as numerals() does, because numerals() centres using this width.
        if (Ink.CLOCK.has('0')) {
            float scale = height / Ink.CLOCK.height('0');
            float w = 0;
            for (int i = 0; i < s.length(); i++)
                w += Ink.CLOCK.advance(s.charAt(i), scale) - (i > 0 ? height * 0.055f : 0);
            return w;
        }
        // The glyph path instead adds a gap of 14% of the height between glyphs.
        float gap = height * 0.14f;
        float w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += digit(s.charAt(i)).width(height) + (i > 0 ? gap : 0);
        }
        return w;
    }

    /**
     * A time such as "10:42" or "5:03:07" in drawn digit glyphs, centred on {@code cx}; anything
     * other than a digit is drawn as a colon.
     */
    public static void numerals(GuiGraphics g, String s, float cx, float top, float height, int color) {
        if (Ink.CLOCK.has('0')) {
            float scale = height / Ink.CLOCK.height('0');
            // Starts half the measured width left of cx, so the string is centred.
            float x = cx - numeralWidth(s, height) / 2;
            for (int i = 0; i < s.length(); i++) {
                Ink.CLOCK.text(g, s.charAt(i), x, top + height, scale, color);
                // Each step applies the same 5.5% tightening used by numeralWidth.
                x += Ink.CLOCK.advance(s.charAt(i), scale) - height * 0.055f;
            }
            return;
        }
        float gap = height * 0.14f;
        float x = cx - numeralWidth(s, height) / 2;
        for (int i = 0; i < s.length(); i++) {
            Glyph glyph = digit(s.charAt(i));
            // Falls back to the shape glyphs drawn from the top edge when the CLOCK ink has no
            // '0'.
            glyph.draw(g, x, top, height, color);
            x += glyph.width(height) + gap;
        }
    }

    /** The opaque colour for a hue in degrees and a saturation and lightness from 0 to 1. */
    public static int hsl(float h, float s, float l) {
        // Chroma term of the HSL-to-RGB conversion. Channels n = 0, 8 and 4 give red, green and
        // blue. Example: hsl(120, 1, 0.5) gives 0, 255, 0, which is 0xFF00FF00.
        float a = s * Math.min(l, 1 - l);
        return 0xFF000000 | channel(0, h, a, l) << 16 | channel(8, h, a, l) << 8 | channel(4, h, a, l);
    }

    private static int channel(int n, float h, float a, float l) {
        float k = (n + h / 30f) % 12;
        // The second modulo folds negative hues into 0..12.
        k = (k + 12) % 12;
        // The clamp to -1..1 forms the trapezoid that ramps each channel up and down around the
        // hue circle.
        float v = l - a * Math.max(-1, Math.min(Math.min(k - 3, 9 - k), 1));
        return Math.round(Math.max(0, Math.min(1, v)) * 255);
    }

    /**
     * Only static helpers; no instances are created.
     */
    private Ui() {
    }
}
