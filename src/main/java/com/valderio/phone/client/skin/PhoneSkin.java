package com.valderio.phone.client.skin;

import com.valderio.phone.client.ClientConfig;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.PhoneLang;
import com.valderio.phone.client.Pictures;
import com.valderio.phone.client.ui.Backdrop;
import com.valderio.phone.client.ui.Glyph;
import com.valderio.phone.client.ui.Glyphs;
import com.valderio.phone.client.ui.Ui;
import com.mojang.math.Axis;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * How the phone looks. One instance of this drives every screen.
 *
 * <p>Colours, the shell, the shared backdrops and one method per widget. A skin subclasses
 * {@link PhoneSkin} and overrides the methods it draws differently.
 */
public class PhoneSkin {
    /* ---- Geometry ------------------------------------------------------------------------------- */

    /** Bezel ring thickness, in pixels. */
    public int bezel() {
        return 3;
    }

    /** Distance from the shell's edge to the screen. */
    public int margin() {
        return 16;
    }

    /** Extra offset for the shell. */
    public int offset() {
        return 0;
    }

    /** Width divided by height. */
    public float aspect() {
        return 0.51f;
    }

    /* ---- Colour ---------------------------------------------------------------------------------
     *
     * These have working defaults, and a skin overrides the ones it wants to change.
     */

    /** This skin's id. */
    private final ResourceLocation id;

    /** The language prefix this theme's names resolve against, or none. */
    @Nullable
    private final String lang;

    /** The skin's own sound scheme. */
    private final PhoneSounds sounds;

    /** The skin's dialer. */
    private final Dialer dialer;

    public PhoneSkin(ResourceLocation id) {
        this(id, null, new NoteSounds(), new Keypad());
    }

    /**
     * A theme with its own language prefix, its own sounds and its own dialer.
     *
     * <p>{@code lang}, when given, is registered as a prefix with {@link PhoneLang}.
     */
    protected PhoneSkin(ResourceLocation id, @Nullable String lang, PhoneSounds sounds, Dialer dialer) {
        this.id = id;
        this.lang = lang;
        this.sounds = sounds;
        this.dialer = dialer;
        // The prefix is registered again each time a skin is constructed with one.
        if (lang != null) PhoneLang.prefix(lang);
    }

    public final ResourceLocation id() {
        return id;
    }

    public final PhoneSounds sounds() {
        return sounds;
    }

    public final Dialer dialer() {
        return dialer;
    }

    /**
     * A name in this theme.
     *
     * <p>A theme with a language prefix reads its own key first, if one exists for the current
     * language, and falls back to the phone's key otherwise.
     */
    public MutableComponent tr(String key, Object... args) {
        String code = PhoneLang.code();
        // Only keys under the phone's own prefix are remapped. With a theme prefix "mytheme",
        // "isaacphone.home.day" becomes "mytheme.home.day", and substring keeps the leading dot.
        if (lang != null && key.startsWith("isaacphone.")) {
            String own = lang + key.substring("isaacphone".length());
            // The theme's key is used only when the current language has it. Otherwise, and for
            // every other key, the phone's key is read.
            if (PhoneLang.has(code, own)) return PhoneLang.tr(code, own, args);
        }
        return PhoneLang.tr(code, key, args);
    }

    protected static Font font() {
        return Ui.font();
    }

    /** Primary text. */
    public int text() {
        return 0xFFF7F7FC;
    }

    /** Secondary text. */
    public int dim() {
        return 0xFFA1A3B8;
    }

    /** Tertiary text. */
    public int faint() {
        return 0xFF6B6D82;
    }

    /** Accent. */
    public int accent() {
        return 0xFF8D8BFF;
    }

    /** Accent, hot. */
    public int accentHot() {
        return 0xFFABA9FF;
    }

    /** Positive. */
    public int positive() {
        return 0xFF50BC8B;
    }

    /** Negative. */
    public int negative() {
        return 0xFFF35F74;
    }

    /** Warning. */
    public int warning() {
        return 0xFFFFC247;
    }

    /** The wash under something hovered. */
    public int hover() {
        return 0x12FFFFFF;
    }

    /** The hairline under a row. */
    public int line() {
        return 0xFF30313E;
    }

    /** The boundary between two dark areas. */
    public int rule() {
        return 0xFF30313E;
    }

    /** The backdrop behind a list. */
    public int page() {
        return 0xFF101117;
    }

    /* ---- The home screen --------------------------------------------------------------------------
     *
     * Text drawn over the wallpaper, separate from the theme's text colours.
     */

    /** Bright text over the wallpaper. */
    public int homeText() {
        return 0xFFFFFFFF;
    }

    /** Quiet text over the wallpaper. */
    public int homeDim() {
        return 0xFFD5D0EE;
    }

    /* ---- The call screen ---------------------------------------------------------------------------
     *
     * Text drawn over the call backdrop.
     */

    public int callText() {
        return 0xFFFFFFFF;
    }

    /** Quiet text over the call backdrop. */
    public int callDim() {
        return 0xFFCBCEDA;
    }

    /** A call that dropped. */
    public int callBad() {
        return 0xFFFF8A94;
    }

    /* ---- Chrome ------------------------------------------------------------------------------------ */

    /** Status bar text (time, battery). */
    public int statusText(boolean dark) {
        return 0xFFFFFFFF;
    }

    /** Toast background. */
    public int toastBackground() {
        return 0xFF181920;
    }

    /** Toast text. */
    public int toastText() {
        return 0xFFF7F7FC;
    }

    /** Secondary text in a toast. */
    public int toastDim() {
        return 0xFFA1A3B8;
    }

    /** Text in the call pill. */
    public int pillText() {
        return 0xFFFFFFFF;
    }

    /** Secondary text in the call pill. */
    public int pillDim() {
        return 0xC8FFFFFF;
    }

    /** Whether labels over the wallpaper get a shadow; off on the dashboard skin. */
    public boolean labelShadow() {
        // The base skin draws wallpaper labels without a shadow, and every subclass draws them
        // with one unless it overrides this.
        return !dashboard();
    }

    /** "Isaac Phone" followed by the installed mod version, if the mod container is found. */
    public String signature() {
        // Without the mod container, the string ends in a trailing space.
        return "Isaac Phone " + ModList.get()
            .getModContainerById("isaacphone")
            .map(c -> c.getModInfo().getVersion().toString()).orElse("");
    }

    /* ---- The body ---------------------------------------------------------------------------------- */

    /** The phone's shell: drop shadow, side buttons, frame and bezel. */
    public void body(GuiGraphics g, int px, int py, int pw, int ph, long now) {
        // Draw order matters: shadow, side buttons, frame, frame outline, then screen. The side
        // buttons reach 0.5 px inside the shell and the frame, starting at px - 1.5, then covers
        // them. Only their outer 0.9 px stays visible.
        Ui.round(g, px - 2.5f, py - 0.5f, px + pw + 2.5f, py + ph + 4, 20, 0x38000000);
        side(g, px - 2.4f, py + 44, px + 0.5f, py + 54);
        side(g, px - 2.4f, py + 62, px + 0.5f, py + 80);
        side(g, px - 2.4f, py + 84, px + 0.5f, py + 102);
        side(g, px + pw - 0.5f, py + 66, px + pw + 2.4f, py + 92);
        Ui.roundGradient(g, px - 1.5f, py - 1.5f, px + pw + 1.5f, py + ph + 1.5f, 18.5f, 0xFF565A66, 0xFF24252B);
        Ui.outline(g, px - 1.5f, py - 1.5f, px + pw + 1.5f, py + ph + 1.5f, 18.5f, 0.5f, 0x38FFFFFF);
        // The screen panel goes last, radius 17, so it covers the middle of the frame.
        Ui.round(g, px, py, px + pw, py + ph, 17, 0xFF050506);
    }

    /** One side button. */
    private static void side(GuiGraphics g, float x0, float y0, float x1, float y1) {
        Ui.roundGradient(g, x0, y0, x1, y1, 1, 0xFF6A6E7A, 0xFF2B2C33);
    }

    /** The bezel ring drawn over the screen's edge. */
    public void mask(GuiGraphics g, int sx, int sy, int sw, int sh) {
        int b = bezel();
        Ui.outline(g, sx - b, sy - b, sx + sw + b, sy + sh + b, 17, b, 0xFF050506);
    }

    /** The status bar: optional call pill, time, camera notch, battery, signal and quiet-mode glyph. */
    public void statusBar(GuiGraphics g, int sx, int sy, int sw, String time, @Nullable int[] pill, boolean pillHot,
                          boolean dark, long now) {
        int y = sy + 3;
        int ink = statusText(dark);
        if (pill != null) {
            // The pill is drawn before the time so the text sits on top of it.
            Ui.roundGradient(g, pill[0], pill[1], pill[2], pill[3], 5.5f, pillHot ? 0xFF78F0AE : 0xFF48C78E, 0xFF48C78E);
        }
        Ui.text(g, Ui.bold(time), sx + 11, y, ink);
        // A float centre keeps an odd screen width from shifting the notch half a pixel.
        float cx = sx + sw / 2f;
        Ui.round(g, cx - 16, sy + 2, cx + 16, sy + 10.5f, 4.25f, 0xFF000000);
        Ui.circle(g, cx + 11, sy + 6.25f, 1.5f, 0xFF16171E);
        int rx = sx + sw - 9;
        Ui.outline(g, rx - 13, y, rx - 1.5f, y + 6.5f, 2, 0.5f, 0x99FFFFFF);
        Ui.round(g, rx - 12, y + 1, rx - 4.5f, y + 5.5f, 1.2f, ink);
        Ui.round(g, rx - 1, y + 2.2f, rx - 0.2f, y + 4.3f, 0.3f, 0x99FFFFFF);
        // Four signal bars share a bottom edge at y + 6.5. Bar i is i + 2 px tall, so 2 to 5 px,
        // spaced 2.6 apart.
        for (int i = 0; i < 4; i++) {
            float bx = rx - 25 + i * 2.6f;
            Ui.round(g, bx, y + 5.5f - (i + 2), bx + 1.7f, y + 6.5f, 0.5f, ink);
        }
        // Do-not-disturb takes precedence. The silent bell shows only when it is off.
        if (PhoneClient.dnd()) {
            Glyphs.MOON.center(g, rx - 31, y + 3.3f, 6.5f, ink);
        } else if (ClientConfig.SILENT.get()) {
            Glyphs.BELL_OFF.center(g, rx - 31, y + 3.3f, 6.5f, ink);
        }
    }

    /** The rectangle of the call pill around the status bar time: {x0, y0, x1, y1}. */
    public int[] pillRect(int sx, int sy, String time) {
        int x = sx + 7;
        int y = sy + 1;
        // x + 4 is where statusBar draws the time (sx + 11), so the pill leaves 4 px on each side
        // of the bold text and is 11 px tall. These offsets have to stay in step with statusBar.
        return new int[]{x, y, x + font().m_92852_(Ui.bold(time)) + 8, y + 11};
    }

    /** The home indicator bar at the bottom of the screen. */
    public void homeIndicator(GuiGraphics g, int cx, int y, boolean hot, boolean dark) {
        Ui.round(g, cx - 17, y + 5.4f, cx + 17, y + 7.2f, 0.9f, Ui.alpha(0xFFFFFFFF, hot ? 1 : 0.72f));
    }

    /** A light notice card with centred text. */
    public void notice(GuiGraphics g, int x0, int y0, int x1, int y1, Component text) {
        Ui.round(g, x0, y0 + 1.5f, x1, y1 + 1.5f, 7, 0x50000000);
        Ui.round(g, x0, y0, x1, y1, 7, 0xFFEEEDF9);
        Ui.center(g, text, (x0 + x1) / 2, y0 + 4, 0xFF262537);
    }

    /** Whether this is the base skin itself rather than a subclass. */
    public boolean dashboard() {
        // True only for the exact class PhoneSkin. Any subclass, even one that overrides nothing,
        // is not the dashboard. Label shadows, icon sizes, dock labels, library titles and the
        // speaking ring all branch on this.
        return getClass() == PhoneSkin.class;
    }

    /* ---- The home hub ---- */

    /** The configured wallpaper under the hub. */
    public void wallpaper(GuiGraphics g, int x, int y, int w, int h, long now) {
        Wallpapers.Wallpaper wall = Wallpapers.get(ClientConfig.WALLPAPER.get());
        // The radius 17 - bezel() (14 with the default bezel of 3) matches the inner edge of the
        // bezel ring. The ring is drawn bezel() outside the screen with radius 17.
        Backdrop.draw(g, "wall_" + wall.id(), x, y, w, h, 17 - bezel(), wall.painter());
    }

    /** A thumbnail of a wallpaper, for the picker. */
    public void wallpaperPreview(GuiGraphics g, Wallpapers.Wallpaper wall, int x, int y, int w, int h) {
        Backdrop.draw(g, "mini_" + wall.id(), x, y, w, h, 5, wall.painter());
    }

    /** The backdrop an app's own pages are drawn on. */
    public void appBackground(GuiGraphics g, int x, int y, int w, int h) {
        Backdrop.draw(g, "page", x, y, w, h, 17 - bezel(), PhoneSkin::pageTone);
    }

    private static int pageTone(float x, float y, int w, int h) {
        // y / h runs from 0 at the top to 1 at the bottom, a plain vertical fade.
        return Ui.mix(0xFF121320, 0xFF0F1015, y / h);
    }

    /** The backdrop under a call. */
    public void callBackground(GuiGraphics g, int x, int y, int w, int h, long now) {
        Backdrop.draw(g, "call", x, y, w, h, 17 - bezel(), PhoneSkin::callTone);
    }

    private static int callTone(float x, float y, int w, int h) {
        // radial gradient from the top centre
        float dx = (x - w / 2f) / (w * 0.85f), dy = y / (h * 0.85f);
        // dx is measured from the horizontal centre and dy from the top, both scaled by 0.85 of
        // the size. Dividing by 0.6 makes d reach 1 at 0.51 of the height straight below the top
        // centre.
        float d = (float) Math.sqrt(dx * dx + dy * dy) / 0.6f;
        return Ui.mix(0xFF34355B, 0xFF171B2B, d);
    }

    /** The call backdrop's colour at row {@code py}, using the vertical distance only. */
    public int callBackgroundAt(int y0, int h, int py) {
        // This is callTone at the horizontal centre, where dx = 0. A change to either formula has
        // to be made to both.
        return Ui.mix(0xFF34355B, 0xFF171B2B, (py - y0) / (h * 0.85f) / 0.6f);
    }

    /** The date and big clock; returns the y below them (and below the world card, unless compact). */
    public int clock(GuiGraphics g, int x, int y, int w, long now) {
        int cx = x + w / 2;
        // This is always the real date, unlike the hub's date line, which switches to the in-game
        // day inside a world.
        String date = DateTimeFormatter.ofPattern("EEEE d MMMM", Ui.locale()).format(LocalDate.now());
        fit(g, Component.m_237113_(date), cx, y + 6, w - 16, homeDim(), true);
        String time = Ui.clock(now);
        Ui.numerals(g, time, cx + 0.6f, y + 16.8f, 26, 0x50000000);
        Ui.numerals(g, time, cx, y + 16, 26, homeText());
        // Compact mode leaves a fixed 48 px below y. Otherwise the world card sets the result.
        return compact ? y + 48 : world(g, x + 6, y + 48, x + w - 6);
    }

    /** Whether the world card below the clock is left out. */
    private boolean compact;

    public void compact(boolean on) {
        compact = on;
    }

    /** The world card: sky or dimension icon, in-game day, biome and in-game time. */
    private int world(GuiGraphics g, int x0, int y0, int x1) {
        var mc = Minecraft.m_91087_();
        var level = mc.f_91073_;
        // With no level or no player nothing is drawn and y0 comes back unchanged, so clock
        // returns the same y as in compact mode.
        if (level == null || mc.f_91074_ == null) return y0;
        int y1 = y0 + 26;
        glass(g, x0, y0, x1, y1, 12, false);

        long time = level.m_46468_();
        // days starts at 1, and ticks is the place within a 24000-tick day. For time 30000, days
        // is 2, ticks is 6000 and the clock reads 12:00. Ticks 18500 read 00:30, because (18 + 6)
        // % 24 is 0.
        int days = (int) (time / 24000L) + 1, ticks = (int) (time % 24000L);
        // tick 0 is 06:00, and 1000 ticks make an hour
        String clock = String.format("%02d:%02d", (ticks / 1000 + 6) % 24, ticks % 1000 * 60 / 1000);

        float ix = x0 + 14, iy = y0 + 13;
        // The tests run in order and the first that holds picks the icon. The two dimension checks
        // win over weather, and both weather branches win over the night moon.
        if (level.m_46472_() == Level.f_46429_) {
            Glyphs.FLAME.center(g, ix, iy, 13, 0xFFFF8A3D);
        } else if (level.m_46472_() == Level.f_46430_) {
            Glyphs.STAR.center(g, ix, iy, 12, 0xFFD7A6FF);
        } else if (level.m_46470_()) {
            cloud(g, ix, iy - 1.5f);
            Glyphs.BOLT.center(g, ix + 1, iy + 5f, 8, 0xFFFFD34D);
        } else if (level.m_46471_()) {
            cloud(g, ix, iy - 1.5f);
            // three slanted rain strokes under the cloud
            for (int i = -1; i <= 1; i++) Ui.bar(g, ix + i * 3.5f, iy + 5.5f, 20, -1.5f, 1.5f, 1.1f, 0xFF7CC8FF);
        } else if (ticks >= 12300 && ticks <= 23500) {
            // Ticks 12300 to 23500 count as night. By the clock formula above, that is 18:18 to
            // 05:30.
            Glyphs.MOON.center(g, ix, iy, 13, 0xFFE8ECFF);
        } else {
            // sun: a glowing disc with eight rays
            Ui.glow(g, ix, iy, 4.2f, 4, 0xFFFFC44D);
            Ui.circle(g, ix, iy, 4.2f, 0xFFFFD35C);
            for (int i = 0; i < 8; i++) Ui.bar(g, ix, iy, i * 45, 6f, 8f, 1.2f, 0xFFFFD35C);
        }

        Component title = tr("isaacphone.home.day", days);
        Ui.text(g, Ui.bold(title.getString()), x0 + 28, y0 + 4, 0xFFFFFFFF);

        // the biome's name from the game's own language file
        String place = level.m_204166_(mc.f_91074_.m_20183_()).m_203543_()
            .map(k -> Component.m_237115_(
                "biome." + k.m_135782_().m_135827_() + "." + k.m_135782_().m_135815_()).getString())
            .orElse("");
        // When the biome has no key, the line is just the clock, with no leading separator.
        String sub = place.isEmpty() ? clock : place + " · " + clock;
        Ui.text(g, Ui.clip(sub, x1 - x0 - 34), x0 + 28, y0 + 14, 0xC0FFFFFF);

        return y1 + 5;
    }

    /** A small cloud. */
    private static void cloud(GuiGraphics g, float cx, float cy) {
        int c = 0xF2F1F4FF;
        Ui.circle(g, cx - 3, cy + 1, 3.2f, c);
        Ui.circle(g, cx + 1, cy - 1.2f, 4f, c);
        Ui.circle(g, cx + 4.3f, cy + 1.4f, 2.8f, c);
        Ui.round(g, cx - 6, cy + 1.2f, cx + 7, cy + 4.2f, 1.5f, c);
    }

    /** A translucent panel. A skin with a different material overrides this. */
    protected void glass(GuiGraphics g, float x0, float y0, float x1, float y1, float r, boolean hot) {
        Ui.round(g, x0, y0, x1, y1, r, hot ? 0xDD27254A : 0xCC19182E);
        Ui.outline(g, x0, y0, x1, y1, r, 0.5f, 0x13FFFFFF);
    }

    /** A card: app icon, title, one line underneath, optional badge. */
    public void card(GuiGraphics g, int x0, int y0, int x1, int y1, App app, String title, String text, int count, boolean hot) {
        glass(g, x0, y0, x1, y1, 12, hot);
        appIcon(g, app, x0 + 15, (y0 + y1) / 2f, 18, false);
        // The title loses 14 more px when a badge is shown, to leave room for the badge at x1 -
        // 10.
        Ui.text(g, Ui.bold(Ui.clip(title, x1 - x0 - (count > 0 ? 50 : 36))), x0 + 29, y0 + 6, 0xFFFFFFFF);
        Ui.text(g, Ui.clip(text, x1 - x0 - 36), x0 + 29, y0 + 17, 0xCCFFFFFF);
        if (count > 0) badge(g, x1 - 10, y0 + 10, count, false);
    }

    /**
     * The hub's greeting block: an optional brand line, a greeting with the player's name, a big clock
     * and the date line. Returns the y below it.
     */
    public int greeting(GuiGraphics g, int x, int y, int w, long now, boolean tight, boolean brand) {
        var mc = Minecraft.m_91087_();
        int top = y;
        if (brand && !tight) {
            Ui.spaced(g, "ISAAC PHONE", x + 10, y + 4, 3.6f, 1.4f, Ui.alpha(homeText(), 0.67f));
            top += 9;
        }
        if (!tight) {
            String name = mc.f_91074_ != null ? mc.f_91074_.m_36316_().getName() : mc.m_91094_().m_92546_();
            int hour = LocalTime.now().getHour();
            // Hours 5–11 are morning, 12–16 afternoon, 17–21 evening and 22–4 night. The part
            // picks the key isaacphone.home.<part>.
            String part = hour >= 5 && hour < 22 ? hour < 12 ? "morning" : hour < 17 ? "afternoon" : "evening" : "night";
            homeLine(g, Ui.clip(tr("isaacphone.home." + part, name).getString(), w - 20), x + 10, top + 4, homeDim());
            top += 12;
        }
        float size = tight ? 22 : 26;
        String time = Ui.clock(now);
        // cx is the clock's centre, placed so its left edge sits at x + 9. This clock is
        // left-aligned, not centred.
        float cx = x + 9 + Ui.numeralWidth(time, size) / 2f;
        // The shadow copy is offset 0.6 right and 0.8 down, and it is drawn first so the clock
        // covers it.
        Ui.numerals(g, time, cx + 0.6f, top + 4.8f, size, 0x50000000);
        Ui.numerals(g, time, cx, top + 4, size, homeText());
        // Size 26 advances 35 px and size 22 advances 31.
        top += Math.round(size) + 9;
        homeLine(g, date(mc, w - 18), x + 10, top, homeDim());
        return top + (tight ? 12 : 14);
    }

    /** The date line: the real date outside a world, the in-game day and dimension inside one. */
    private String date(Minecraft mc, int room) {
        if (mc.f_91073_ == null) {
            return Ui.clip(DateTimeFormatter.ofPattern("EEEE d MMMM", Ui.locale()).format(LocalDate.now()), room);
        }
        // This is the same day formula as the world card: ticks 0 to 23999 are day 1.
        String day = tr("isaacphone.home.day", mc.f_91073_.m_46468_() / 24000L + 1).getString();
        return Ui.clip(day + " · " + PhoneClient.dimension(mc.f_91073_.m_46472_().m_135782_().toString()), room);
    }

    private void homeLine(GuiGraphics g, String s, int x, int y, int color) {
        g.m_280056_(font(), s, x, y, color, labelShadow());
    }

    /**
     * A section panel with a title, and either a trailing glyph or right-aligned side text if it fits.
     */
    public void section(GuiGraphics g, int x0, int y0, int x1, int y1, Component title, String side, @Nullable Glyph glyph) {
        glass(g, x0, y0, x1, y1, 11, false);
        Ui.text(g, title, x0 + 8, y0 + 4, homeDim());
        // This is the room left for side text: the panel width less 8 px padding on each side, the
        // title and a 6 px gap. A glyph, when given, is drawn instead and side text is ignored.
        int free = (x1 - x0) - 16 - font().m_92852_(title) - 6;
        if (glyph != null) glyph.center(g, x1 - 11, y0 + 8, 7, homeDim());
        else if (!side.isEmpty() && font().m_92895_(side) <= free)
            Ui.right(g, Component.m_237113_(side), x1 - 8, y0 + 4, homeDim());
    }

    /**
     * One quick-contact slot: avatar, online dot, unread badge and the name under it.
     * {@code thread} is the thread key.
     */
    public void quickContact(GuiGraphics g, float cx, int top, int cell, String thread, @Nullable UUID id,
                             String name, boolean online, int unread, boolean hot) {
        int size = 18, ax = Math.round(cx - size / 2f);
        if (hot) Ui.round(g, cx - cell / 2f + 2, top - 3, cx + cell / 2f - 2, top + 31, 8, 0x17FFFFFF);
        threadAvatar(g, thread, id, name, ax, top, size, 0);
        if (online) online(g, ax + size - 2.5f, top + size - 2.5f, 2.2f, 0);
        if (unread > 0) badge(g, ax + size - 1, top + 1, unread, false);
        // A long name is cut to its first word if that fits; otherwise it is clipped.
        String label = name;
        // cell - 4 leaves 2 px on each side. A name such as "Red Fox" that is too wide shows as
        // "Red" if that fits, and is clipped if not.
        if (font().m_92895_(label) > cell - 4) {
            // A name that starts with a space has space 0, so it is clipped rather than cut to an
            // empty first word.
            int space = label.indexOf(' ');
            label = space > 0 && font().m_92895_(label.substring(0, space)) <= cell - 4
                ? label.substring(0, space) : Ui.clip(label, cell - 4);
        }
        Ui.center(g, Component.m_237113_(label), Math.round(cx), top + 21, homeText());
    }

    /**
     * One row of the updates list: icon, bold title with optional extra after it, the time on the right
     * and a line underneath. {@code app} null draws the news icon.
     */
    public void update(GuiGraphics g, int x0, int y0, int x1, int y1, @Nullable App app,
                       String title, String extra, String text, String when, boolean hot) {
        if (hot) Ui.round(g, x0 + 3, y0, x1 - 3, y1, 8, 0x17FFFFFF);
        float cy = (y0 + y1) / 2f;
        // The phone app appears here with the missed-call glyph instead of its own.
        if (app == null) newsIcon(g, x0 + 14, cy, 16);
        else if (app == App.PHONE) appTile(g, x0 + 14, cy, 16, appColor(app), Glyphs.MISSED, false);
        else appIcon(g, app, x0 + 14, cy, 16, false);
        int ww = font().m_92895_(when);
        // The time is right-aligned 8 px from the edge, and the title is clipped to stop short of
        // it.
        int right = x1 - 8 - ww;
        Component head = Ui.bold(Ui.clip(title, right - x0 - 34));
        Ui.text(g, head, x0 + 27, y0 + 2, homeText());
        int hx = x0 + 27 + font().m_92852_(head);
        // The extra is shown only if " · extra" fits between the title and the time with 4 px to
        // spare. It is never clipped.
        if (!extra.isEmpty() && font().m_92895_(" · " + extra) <= right - hx - 4)
            Ui.text(g, " · " + extra, hx, y0 + 2, accentHot());
        Ui.text(g, when, right, y0 + 2, homeDim());
        Ui.text(g, Ui.clip(text, x1 - x0 - 35), x0 + 27, y0 + 12, 0xCCFFFFFF);
    }

    /** Height of the dock. */
    public int dockHeight() {
        return 40;
    }

    /** The dock: a rounded translucent shelf. */
    public void dock(GuiGraphics g, int x0, int y0, int x1, int y1) {
        Ui.round(g, x0, y0, x1, y1, 12, 0x20FFFFFF);
        Ui.outline(g, x0, y0, x1, y1, 12, 0.5f, 0x1BFFFFFF);
    }

    /** An application's tile colour. */
    public int appColor(App app) {
        // A switch expression over the enum must cover every constant. Adding an App constant
        // fails to compile until this and appGlyph have a case for it.
        return switch (app) {
            case PHONE -> 0xFF36BF85;
            case MESSAGES -> 0xFF6B8EEF;
            case CONTACTS -> 0xFFDDAA54;
            case SETTINGS -> 0xFF70788C;
        };
    }

    /** An application's glyph. */
    public Glyph appGlyph(App app) {
        return switch (app) {
            case PHONE -> Glyphs.PHONE;
            case MESSAGES -> Glyphs.CHAT;
            case CONTACTS -> Glyphs.CONTACTS;
            case SETTINGS -> Glyphs.GEAR;
        };
    }

    protected void appIcon(GuiGraphics g, App app, float cx, float cy, float size, boolean hot) {
        appTile(g, cx, cy, size, appColor(app), appGlyph(app), hot);
    }

    /** One launcher tile: a shadowed rounded square in the app's colour with a white glyph. */
    protected void appTile(GuiGraphics g, float cx, float cy, float size, int color, Glyph glyph, boolean hot) {
        float h = size / 2f, r = size * 0.31f;
        // Hot lightens the top 12% toward white. The bottom is always the top mixed 28% toward a
        // dark violet, so hot lightens it too.
        int top = hot ? Ui.mix(color, 0xFFFFFFFF, 0.12f) : color;
        Ui.round(g, cx - h, cy - h + 1.2f, cx + h, cy + h + 1.2f, r, 0x24000000);
        Ui.roundGradient(g, cx - h, cy - h, cx + h, cy + h, r, top, Ui.mix(top, 0xFF1D163C, 0.28f));
        glyph.center(g, cx, cy, size * 0.5f, 0xFFFFFFFF);
    }

    /** An app icon: with a label on the dashboard skin, without one in the dock otherwise. */
    public void app(GuiGraphics g, App app, float cx, int top, int cell, Component label, int badge, boolean hot) {
        // The base skin draws a labelled 22 px icon. Other skins draw a 26 px dock icon with no
        // label, centred in dockHeight().
        if (dashboard()) {
            float cy = top + 16;
            appIcon(g, app, cx, cy, 22, hot);
            if (badge > 0) badge(g, cx + 9.5f, cy - 9.5f, badge, false);
            fit(g, label, cx, top + 30, cell - 4, homeText(), labelShadow());
            return;
        }
        float cy = top + dockHeight() / 2f;
        appIcon(g, app, cx, cy, 26, hot);
        if (badge > 0) badge(g, cx + 11, cy - 11, badge, false);
    }

    /* ---- Bird ------------------------------------------------------------------------------------ */

    /** The bird app's accent colour. */
    public int bird() {
        return 0xFFFF5C9A;
    }

    public void birdIcon(GuiGraphics g, float cx, float cy, float size, boolean hot) {
        appTile(g, cx, cy, size, 0xFFC475A8, Glyphs.BIRD, hot);
    }

    /** The bird app on the home hub. */
    public void homeApp(GuiGraphics g, float cx, int top, int cell, Component label, int badge, boolean hot) {
        float size = dashboard() ? 22 : 26;
        float cy = top + (dashboard() ? 12 : 13);
        birdIcon(g, cx, cy, size, hot);
        if (badge > 0) badge(g, cx + size / 2f - 2, cy - size / 2f + 2, badge, false);
        fit(g, label, cx, top + (dashboard() ? 26 : 29), cell - 2, homeText(), labelShadow());
    }

    /** A heart: filled when on, outlined otherwise. */
    public void heart(GuiGraphics g, float cx, float cy, boolean on, boolean hot) {
        (on ? Glyphs.HEART : Glyphs.HEART_LINE).center(g, cx, cy, 7, on ? bird() : hot ? 0xFFF7F7FC : 0xFFA1A3B8);
    }

    /** A bird profile picture: the photo if there is one, a coloured tile with the bird otherwise. */
    public void birdAvatar(GuiGraphics g, int photo, String name, int x, int y, int size, int bg) {
        float r = size / 2f, c = corner(size);
        Pictures.Slot slot = Pictures.image(photo);
        if (slot != null) Ui.photo(g, slot, x + r, y + r, r, c);
        else {
            // floorMod keeps the hue in 0..359 even for a negative hash, and the same name always
            // gets the same tint. The multipliers 31, 37, 53 and 71 used in this class give one
            // string different hues in different places.
            int hue = Math.floorMod(name.hashCode() * 37, 360);
            Ui.round(g, x, y, x + size, y + size, c, Ui.hsl(hue, 0.35f, 0.55f));
            Glyphs.BIRD.center(g, x + r, y + r, size * 0.52f, 0xF2FFFFFF);
        }
        Ui.outline(g, x, y, x + size, y + size, c, 0.5f, 0x1CFFFFFF);
    }

    /* ---- News ------------------------------------------------------------------------------------ */

    /** The news icon: a megaphone tile. */
    public void newsIcon(GuiGraphics g, float cx, float cy, float size) {
        appTile(g, cx, cy, size, 0xFFD9925A, Glyphs.MEGAPHONE, false);
    }

    /** A news card. */
    public void newsCard(GuiGraphics g, int x0, int y0, int x1, int y1, String title, String text, int count, boolean hot) {
        glass(g, x0, y0, x1, y1, 12, hot);
        newsIcon(g, x0 + 15, (y0 + y1) / 2f, 18);
        Ui.text(g, Ui.bold(Ui.clip(title, x1 - x0 - (count > 0 ? 50 : 36))), x0 + 29, y0 + 6, 0xFFFFFFFF);
        Ui.text(g, Ui.clip(text, x1 - x0 - 36), x0 + 29, y0 + 17, 0xCCFFFFFF);
        if (count > 0) badge(g, x1 - 10, y0 + 10, count, false);
    }

    /* ---- Admin ----------------------------------------------------------------------------------- */

    public void adminIcon(GuiGraphics g, float cx, float cy, float size, boolean hot) {
        appTile(g, cx, cy, size, 0xFF8781D8, Glyphs.SHIELD, hot);
    }

    /** The admin app on the home hub. */
    public void adminApp(GuiGraphics g, float cx, int top, int cell, Component label, int badge, boolean hot) {
        float size = dashboard() ? 22 : 26;
        float cy = top + (dashboard() ? 12 : 13);
        adminIcon(g, cx, cy, size, hot);
        if (badge > 0) badge(g, cx + size / 2f - 2, cy - size / 2f + 2, badge, false);
        fit(g, label, cx, top + (dashboard() ? 26 : 29), cell - 2, homeText(), labelShadow());
    }

    /* ---- Camera ---------------------------------------------------------------------------------- */

    public void cameraIcon(GuiGraphics g, float cx, float cy, float size, boolean hot) {
        appTile(g, cx, cy, size, 0xFF555B71, Glyphs.CAMERA, hot);
    }

    public void cameraApp(GuiGraphics g, float cx, int top, int cell, Component label, int badge, boolean hot) {
        float size = dashboard() ? 22 : 26;
        float cy = top + (dashboard() ? 12 : 13);
        cameraIcon(g, cx, cy, size, hot);
        if (badge > 0) badge(g, cx + size / 2f - 2, cy - size / 2f + 2, badge, false);
        fit(g, label, cx, top + (dashboard() ? 26 : 29), cell - 2, homeText(), labelShadow());
    }

    /* ---- Photos ---------------------------------------------------------------------------------- */

    public void photosIcon(GuiGraphics g, float cx, float cy, float size, boolean hot) {
        appTile(g, cx, cy, size, 0xFF63A89C, Glyphs.PHOTO, hot);
    }

    public void photosApp(GuiGraphics g, float cx, int top, int cell, Component label, int badge, boolean hot) {
        float size = dashboard() ? 22 : 26;
        float cy = top + (dashboard() ? 12 : 13);
        photosIcon(g, cx, cy, size, hot);
        if (badge > 0) badge(g, cx + size / 2f - 2, cy - size / 2f + 2, badge, false);
        fit(g, label, cx, top + (dashboard() ? 26 : 29), cell - 2, homeText(), labelShadow());
    }

    /** One application on the home hub: its tile, optional badge, and a label fitted to the cell. */
    public void homeApp(GuiGraphics g, float cx, int top, int cell, int color, Glyph glyph, Component label, int badge, boolean hot) {
        float size = dashboard() ? 22 : 26;
        float cy = top + (dashboard() ? 12 : 13);
        appTile(g, cx, cy, size, color, glyph, hot);
        if (badge > 0) badge(g, cx + size / 2f - 2, cy - size / 2f + 2, badge, false);
        fit(g, label, cx, top + (dashboard() ? 26 : 29), cell - 2, homeText(), labelShadow());
    }

    /** A tile with a given colour and glyph. */
    public void appIcon(GuiGraphics g, float cx, float cy, float size, int color, Glyph glyph) {
        appTile(g, cx, cy, size, color, glyph, false);
    }

    /** Page dots: each grows and brightens by how close {@code at} is to it. */
    public void pageDots(GuiGraphics g, float cx, float cy, int count, float at) {
        float gap = 7;
        // Dots are 7 px apart and centred on cx, so 3 dots start at cx - 7. A dot grows and
        // brightens linearly as at comes within 1 of its index. At at = 1.5, dots 1 and 2 are each
        // half lit. A count of 0 draws nothing.
        float x = cx - gap * (count - 1) / 2f;
        for (int i = 0; i < count; i++) {
            float near = Math.max(0, 1 - Math.abs(at - i));
            Ui.circle(g, x + gap * i, cy, 1.6f + near * 0.4f, Ui.alpha(homeText(), 0.32f + near * 0.6f));
        }
    }

    /** One segment of a segmented control; the selected one takes the accent. */
    public void segment(GuiGraphics g, int x0, int y0, int x1, int y1, Component label, boolean on, boolean hot) {
        Ui.round(g, x0, y0, x1, y1, (y1 - y0) / 2f, on ? 0xFF8D8BFF : hot ? 0xFF292A37 : 0xFF1D1E28);
        // y0 + (height - 8) / 2 centres an 8 px text line vertically.
        fit(g, label, (x0 + x1) / 2f, y0 + (y1 - y0 - 8) / 2f, x1 - x0 - 4, on ? 0xFF141321 : 0xFFF7F7FC, false);
    }

    /** A wide button; {@code primary} takes the accent gradient, the other a plain panel. */
    public void wideButton(GuiGraphics g, int x0, int y0, int x1, int y1, Component label, boolean primary, boolean hot) {
        if (primary) {
            int top = hot ? 0xFFABA9FF : 0xFF8D8BFF;
            Ui.roundGradient(g, x0, y0, x1, y1, 8, top, Ui.mix(top, 0xFF5B57D9, 0.35f));
        } else Ui.round(g, x0, y0, x1, y1, 8, hot ? 0xFF292A37 : 0xFF1D1E28);
        fit(g, label, (x0 + x1) / 2f, y0 + (y1 - y0 - 8) / 2f, x1 - x0 - 6, primary ? 0xFF141321 : 0xFFF7F7FC, false);
    }

    /** A weather card: a gradient chosen by condition, and by night for the default condition. */
    public void weatherHero(GuiGraphics g, int x0, int y0, int x1, int y1, int condition, boolean night) {
        int from = switch (condition) {
            case 1 -> 0xFF35506F;
            case 2 -> 0xFF3A3459;
            case 3 -> 0xFF5A6E8C;
            // Any condition other than 1, 2 or 3 takes this branch, and only here does night
            // change the colours.
            default -> night ? 0xFF1E2A52 : 0xFF3C7BD0;
        };
        int to = switch (condition) {
            case 1 -> 0xFF1F2B3D;
            case 2 -> 0xFF1C1A2E;
            case 3 -> 0xFF2E3A4F;
            default -> night ? 0xFF14162B : 0xFF2C4F96;
        };
        Ui.roundGradient(g, x0, y0, x1, y1, 12, from, to);
        Ui.outline(g, x0, y0, x1, y1, 12, 0.5f, 0x1FFFFFFF);
    }

    /** A card over the map. */
    public void mapCard(GuiGraphics g, int x0, int y0, int x1, int y1) {
        Ui.round(g, x0, y0 + 1, x1, y1 + 1, 11, 0x45000000);
        Ui.round(g, x0, y0, x1, y1, 11, 0xF5181922);
        Ui.outline(g, x0, y0, x1, y1, 11, 0.5f, 0x26FFFFFF);
    }

    /** A round button on the map; the glyph is drawn by the caller. */
    public void mapButton(GuiGraphics g, float cx, float cy, float r, boolean hot) {
        Ui.circle(g, cx, cy + 1, r + 0.4f, 0x45000000);
        Ui.circle(g, cx, cy, r, hot ? 0xFF2C2E3A : 0xF5181922);
        Ui.ring(g, cx, cy, r, r - 0.5f, 0x26FFFFFF);
    }

    /** A pin on the map: a coloured disc in a white ring, or an accent ring when picked. */
    public void mapPin(GuiGraphics g, float cx, float cy, float r, int color, @Nullable Glyph glyph, boolean picked) {
        Ui.circle(g, cx, cy + 1, r + 1.4f, 0x50000000);
        Ui.circle(g, cx, cy, r + 1.3f, picked ? 0xFF8D8BFF : 0xFFFFFFFF);
        Ui.circle(g, cx, cy, r, color);
        if (glyph != null) glyph.center(g, cx, cy, r * 1.05f, 0xFFFFFFFF);
    }

    /** The player's own dot on the map, with an arrow rotated by {@code degrees}. */
    public void mapMe(GuiGraphics g, float cx, float cy, float degrees) {
        Ui.circle(g, cx, cy, 11, 0x263D8BFF);
        Ui.circle(g, cx, cy + 0.8f, 6.6f, 0x50000000);
        Ui.circle(g, cx, cy, 6.4f, 0xFFFFFFFF);
        Ui.circle(g, cx, cy, 5, 0xFF3D8BFF);
        // The steps are push, translate to the dot, rotate, draw the arrow at the origin, then
        // pop. The arrow turns about the dot's centre and the rotation does not carry over to
        // later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(degrees));
        Glyphs.NAV.center(g, 0, -0.3f, 5.6f, 0xFFFFFFFF);
        g.m_280168_().m_85849_();
    }

    /** A library heading: {@link #heading} on the dashboard skin, plain home text otherwise. */
    public void libraryTitle(GuiGraphics g, Component title, int x, int y) {
        if (dashboard()) heading(g, title, x, y);
        else Ui.text(g, title, x, y, homeText());
    }

    /** Two green rounded rings around a speaker, the outer one pulsing. */
    public void speaking(GuiGraphics g, float cx, float cy, float r, long now) {
        // pulse swings between 0 and 1, one cycle every 2π·140 ≈ 880 units of now.
        float pulse = (float) (0.5 + 0.5 * Math.sin(now / 140.0));
        float c = r * 0.66f;
        float a = r + 1.6f, b = r + 3.4f + pulse * 1.2f;
        Ui.outline(g, cx - a, cy - a, cx + a, cy + a, c + 1.6f, 1.1f, Ui.alpha(0xFF50BC8B, 0.95f));
        Ui.outline(g, cx - b, cy - b, cx + b, cy + b, c + 3.4f, 1.0f, Ui.alpha(0xFF50BC8B, 0.20f + pulse * 0.20f));
    }

    /** The speaking cue around a round avatar; other skins use {@link #speaking}. */
    public void speakingRing(GuiGraphics g, float cx, float cy, float r, long now) {
        if (!dashboard()) {
            speaking(g, cx, cy, r, now);
            return;
        }
        // This is the same pulse as speaking, driving round rings instead of rounded squares.
        float pulse = (float) (0.5 + 0.5 * Math.sin(now / 140.0));
        Ui.ring(g, cx, cy, r + 2.4f + pulse * 0.6f, r + 1, Ui.alpha(0xFF50BC8B, 0.95f));
        Ui.ring(g, cx, cy, r + 4.4f + pulse * 1.6f, r + 3 + pulse * 0.6f, Ui.alpha(0xFF50BC8B, 0.2f + pulse * 0.2f));
    }

    /** Three animated level bars. */
    public void soundBars(GuiGraphics g, float x, float cy, long now, int color) {
        for (int i = 0; i < 3; i++) {
            // Each bar is 1.9 radians out of phase with the one before. Its half height runs from
            // 1.2 to 3.8.
            float t = (float) (0.5 + 0.5 * Math.sin(now / 110.0 + i * 1.9));
            float h = 1.2f + t * 2.6f;
            Ui.round(g, x + i * 2.6f, cy - h, x + i * 2.6f + 1.6f, cy + h, 0.8f, color);
        }
    }

    public int speakingColor() {
        return 0xFF50BC8B;
    }

    /** A round option button on the call screen. */
    public void callOption(GuiGraphics g, float cx, float cy, float r, Glyph glyph, boolean lit, boolean hot) {
        Ui.circle(g, cx, cy, r, lit ? 0xFFA4A0FF : hot ? 0x24FFFFFF : 0x14FFFFFF);
        glyph.center(g, cx, cy, r * 0.8f, lit ? 0xFF161627 : 0xFFFFFFFF);
    }

    /** A pill-shaped banner with centred text. */
    public void banner(GuiGraphics g, int x0, int y0, int x1, int y1, Component text) {
        float r = (y1 - y0) / 2f;
        Ui.round(g, x0, y0 + 1, x1, y1 + 1, r, 0x40000000);
        Ui.round(g, x0, y0, x1, y1, r, 0xEB121319);
        Ui.outline(g, x0, y0, x1, y1, r, 0.5f, 0x26FFFFFF);
        Ui.center(g, text, (x0 + x1) / 2, y0 + (y1 - y0) / 2 - 4, 0xFFF7F7FC);
    }

    /** A picture, or a placeholder with a photo glyph when there is none. */
    public void picture(GuiGraphics g, int x0, int y0, int x1, int y1, @Nullable Pictures.Slot picture) {
        if (picture == null) {
            Ui.round(g, x0, y0, x1, y1, 8, 0xFF1C1D26);
            Glyphs.PHOTO.center(g, (x0 + x1) / 2f, (y0 + y1) / 2f, 10, 0xFF3A3C48);
            return;
        }
        Ui.picture(g, picture, x0, y0, x1, y1, 8);
        Ui.outline(g, x0, y0, x1, y1, 8, 0.5f, 0x1AFFFFFF);
    }

    /** The outline around a grid tile; thicker and in the accent when selected. */
    public void tile(GuiGraphics g, int x0, int y0, int x1, int y1, boolean selected, boolean hot) {
        Ui.outline(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2, 7, selected ? 1.2f : 0.5f,
            selected ? accent() : hot ? 0x40FFFFFF : 0x1AFFFFFF);
    }

    public void title(GuiGraphics g, Component text, int cx, int y) {
        Ui.center(g, text, cx, y, text());
    }

    /** A heading drawn at 1.15 scale. */
    public void heading(GuiGraphics g, Component text, int x, int y) {
        // The 1.15 scale applies from (x, y) onward. The matching pop keeps it from carrying into
        // later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(1.15f, 1.15f, 1);
        g.m_280614_(font(), text, 0, 0, text(), false);
        g.m_280168_().m_85849_();
    }

    public void back(GuiGraphics g, int x, int y, boolean hot) {
        Glyphs.BACK.draw(g, x, y, 10, hot ? accentHot() : accent());
    }

    public void icon(GuiGraphics g, Glyph glyph, float cx, float cy, float size, boolean hot) {
        glyph.center(g, cx, cy, size, hot ? accentHot() : accent());
    }

    public void callIcon(GuiGraphics g, float cx, float cy, boolean hot) {
        Ui.circle(g, cx, cy, 8, hot ? 0x3D48C78E : 0x2648C78E);
        Glyphs.PHONE.center(g, cx, cy, 8, 0xFF48C78E);
    }

    /** Corner radius for a square of the given size. */
    protected float corner(int size) {
        return size * 0.33f;
    }

    /**
     * A player's avatar. A player without a photo gets a smaller face on a tile tinted from their id.
     */
    public void avatar(GuiGraphics g, @Nullable UUID id, String name, int x, int y, int size, int bg) {
        // Only a player with an id and no photo gets the tinted tile. With a null id, Ui.avatar
        // draws at full size.
        if (id != null && Pictures.image(Pictures.photo(id)) == null) {
            int hue = Math.floorMod(id.hashCode() * 31, 360);
            Ui.round(g, x, y, x + size, y + size, corner(size), Ui.hsl(hue, 0.2f, 0.56f));
            // The face is 64% of the tile. For size 20, the face is 13 px with a 3 px inset.
            int face = Math.round(size * 0.64f);
            int inset = (size - face) / 2;
            Ui.avatar(g, id, name, x + inset, y + inset, face, bg, size * 0.04f);
            return;
        }
        Ui.avatar(g, id, name, x, y, size, bg, corner(size));
        Ui.outline(g, x, y, x + size, y + size, corner(size), 0.5f, 0x1CFFFFFF);
    }

    /** A group's avatar: a tile tinted from the name with a group glyph. */
    public void groupAvatar(GuiGraphics g, String name, int x, int y, int size, int bg) {
        int hue = Math.floorMod(name.hashCode() * 53, 360);
        int base = Ui.mix(0xFF4C537C, Ui.hsl(hue, 0.45f, 0.5f), 0.35f);
        Ui.round(g, x, y, x + size, y + size, corner(size), base);
        Glyphs.GROUP.center(g, x + size / 2f, y + size / 2f, size * 0.52f, 0xFFEEEBFF);
    }

    /** A service's avatar: a red tile with a siren. */
    public void serviceAvatar(GuiGraphics g, int x, int y, int size, int bg) {
        Ui.round(g, x, y, x + size, y + size, corner(size), 0xFFF35F74);
        Glyphs.SIREN.center(g, x + size / 2f, y + size / 2f, size * 0.52f, 0xFFFFFFFF);
    }

    public void officialBadge(GuiGraphics g, float x, float cy) {
        Ui.circle(g, x + 3.5f, cy, 3.5f, 0xFFE8384F);
        Glyphs.CHECK.center(g, x + 3.5f, cy, 4, 0xFFFFFFFF);
    }

    /** The avatar for a thread: group threads start with "g", services have a name but no id. */
    public void threadAvatar(GuiGraphics g, String thread, @Nullable UUID id, String name, int x, int y, int size,
                             int bg) {
        // Any thread key that starts with "g" is a group, whatever the id. A service needs both a
        // null id and a known service name for the thread.
        if (thread.startsWith("g")) {
            groupAvatar(g, name, x, y, size, bg);
        } else if (id == null && PhoneClient.serviceName(thread) != null) {
            serviceAvatar(g, x, y, size, bg);
        } else {
            avatar(g, id, name, x, y, size, bg);
        }
    }

    /** A sender's name colour, derived from their number. */
    public int senderColor(String number) {
        int hue = Math.floorMod(number.hashCode() * 71, 360);
        return Ui.hsl(hue, 0.7f, 0.72f);
    }

    public void online(GuiGraphics g, float cx, float cy, float r, int bg) {
        // The ring is always page(), whatever bg is passed.
        Ui.circle(g, cx, cy, r + 1.2f, page());
        Ui.circle(g, cx, cy, r, 0xFF56B989);
    }

    /** A count badge, capped at "99+". */
    public void badge(GuiGraphics g, float cx, float cy, int n, boolean quiet) {
        // Counts over 99 show "99+". The badge is the text width plus 5, and never narrower than 9
        // px.
        String s = n > 99 ? "99+" : String.valueOf(n);
        float w = Math.max(9, font().m_92895_(s) + 5);
        Ui.round(g, cx - w / 2f, cy - 4.5f, cx + w / 2f, cy + 4.5f, 4.5f, quiet ? 0xFF8D8BFF : 0xFFFB6477);
        g.m_280056_(font(), s, Math.round(cx - font().m_92895_(s) / 2f), Math.round(cy - 3.5f),
            quiet ? 0xFF141321 : 0xFFFFFFFF, false);
    }

    public void panel(GuiGraphics g, int x0, int y0, int x1, int y1, float r, boolean hot) {
        Ui.round(g, x0, y0, x1, y1, r, hot ? 0xFF292A37 : 0xFF1D1E28);
    }

    /** A card showing a labelled phone number. */
    public void numberCard(GuiGraphics g, int x0, int y0, int x1, int y1, Component label, String number, boolean hot) {
        Ui.roundGradient(g, x0, y0, x1, y1, 9, hot ? 0x3A7771E4 : 0x2A7771E4, 0x0A7771E4);
        Ui.outline(g, x0, y0, x1, y1, 9, 0.5f, 0x2E8D8BFF);
        Ui.text(g, label, x0 + 8, y0 + 5, 0xFFA1A3B8);
        Ui.spaced(g, number, x0 + 8, y0 + 18, 8, 0.4f, 0xFFF7F7FC);
    }

    public void rowHover(GuiGraphics g, int x0, int y0, int x1, int y1) {
        Ui.round(g, x0 + 3, y0 + 1, x1 - 3, y1 - 1, 8, hover());
    }

    public void tabBar(GuiGraphics g, int x0, int y0, int x1, int y1) {
        // The hairline sits 1 px above y0, along the bar's top edge.
        g.m_280509_(x0, y0, x1, y1, 0xF2101117);
        Ui.hairline(g, x0, y0 - 1, x1, rule());
    }

    public void settingIcon(GuiGraphics g, Glyph glyph, int color, float cx, float cy) {
        glyph.center(g, cx, cy, 9, 0xFF8D8BFF);
    }

    /** A call or message action button with a label. */
    public void action(GuiGraphics g, int x0, int y0, int x1, int y1, Button kind, Component label, boolean hot) {
        panel(g, x0, y0, x1, y1, 10, hot);
        float cx = (x0 + x1) / 2f;
        // Any kind other than CALL is drawn as a message action with the chat glyph.
        boolean call = kind == Button.CALL;
        int color = call ? 0xFF50BC8B : 0xFF8D8BFF;
        (call ? Glyphs.PHONE : Glyphs.CHAT).center(g, cx, y0 + 11, 11, color);
        fit(g, label, cx, y0 + 20, x1 - x0 - 4, hot ? 0xFFF7F7FC : color, false);
    }

    public void videoAction(GuiGraphics g, int x0, int y0, int x1, int y1, Component label, boolean hot) {
        panel(g, x0, y0, x1, y1, 10, hot);
        float cx = (x0 + x1) / 2f;
        Glyphs.VIDEO.center(g, cx, y0 + 11, 12, 0xFF50BC8B);
        fit(g, label, cx, y0 + 20, x1 - x0 - 4, hot ? 0xFFF7F7FC : 0xFF50BC8B, false);
    }

    public void videoButton(GuiGraphics g, float cx, float cy, float r, Glyph glyph, boolean lit, boolean hot) {
        Ui.circle(g, cx, cy + 1, r + 0.4f, 0x40000000);
        Ui.circle(g, cx, cy, r, lit ? 0xF2FFFFFF : hot ? 0x66FFFFFF : 0x4D2A2A30);
        glyph.center(g, cx, cy, r * 0.95f, lit ? 0xFF15161C : 0xFFFFFFFF);
    }

    public void videoBar(GuiGraphics g, int x0, int y0, int x1, int y1) {
        Ui.round(g, x0, y0, x1, y1, (y1 - y0) / 2f, 0xB3151519);
        Ui.outline(g, x0, y0, x1, y1, (y1 - y0) / 2f, 0.5f, 0x26FFFFFF);
    }

    public void field(GuiGraphics g, int x0, int y0, int x1, int y1, boolean focused) {
        Ui.round(g, x0, y0, x1, y1, 6, 0xFF1D1E28);
        Ui.outline(g, x0, y0, x1, y1, 6, focused ? 0.75f : 0.5f, focused ? 0xFF8D8BFF : 0xFF30313E);
    }

    /**
     * A switch. Its state is kept per screen position as {on, time it last flipped}, so the knob eases
     * over 160 ms when the value changes.
     */
    public void toggle(GuiGraphics g, int x, int y, boolean on) {
        // The key packs x into the high 32 bits and y into the low 32. The mask stops a negative y
        // from sign-extending over x, so x = 10, y = -1 gives 0x0000000A_FFFFFFFF. Two switches
        // drawn at the same position share one state.
        long key = (long) x << 32 | y & 0xffffffffL;
        long now = Util.m_137550_();
        // A switch seen for the first time starts at rest in its current position. Its flip time
        // of 0 makes the elapsed time large for any clock value past 160, so t below is already 1.
        long[] state = SWITCHES.computeIfAbsent(key, k -> new long[]{on ? 1L : 0L, 0L});
        // Only a change of value restarts the animation. Redrawing with the same value leaves the
        // flip time alone.
        if ((state[0] == 1L) != on) {
            state[0] = on ? 1L : 0L;
            state[1] = now;
        }
        // t runs from 0 to 1 over the 160 clock units after a flip, then stays at 1.
        float t = Math.min(1, (now - state[1]) / 160f);
        // Cubic ease-out, fast at first and slow at the end. At t = 0.5, e = 1 - 0.5³ = 0.875.
        float e = 1 - (1 - t) * (1 - t) * (1 - t);
        // pos is 0 for off and 1 for on. Switching off runs the same curve backwards.
        float pos = on ? e : 1 - e;
        Ui.round(g, x, y, x + 20, y + 11, 5.5f, Ui.mix(0xFF34364A, 0xFF50BC8B, pos));
        // The knob centre travels 9 px, from x + 5.5 to x + 14.5, so with its 4.5 radius it stays
        // inside the 20 px track.
        float kx = x + 5.5f + pos * 9;
        Ui.circle(g, kx, y + 6.2f, 4.6f, 0x38000000);
        Ui.circle(g, kx, y + 5.5f, 4.5f, 0xFFFFFFFF);
    }

    public void separator(GuiGraphics g, int x0, int y, int x1) {
        Ui.hairline(g, x0, y, x1, line());
    }

    public void panelSeparator(GuiGraphics g, int x0, int y, int x1) {
        Ui.hairline(g, x0, y, x1, line());
    }

    public void scrollbar(GuiGraphics g, int x, int y0, int y1) {
        Ui.round(g, x + 0.5f, y0, x + 2, y1, 0.75f, 0x55FFFFFF);
    }

    public void chip(GuiGraphics g, int x0, int y0, int x1, int y1, boolean danger, boolean hot) {
        if (danger) {
            Ui.roundGradient(g, x0, y0, x1, y1, 7, hot ? 0xFFFF8390 : 0xFFF35F74, 0xFFF35F74);
        } else {
            Ui.round(g, x0, y0, x1, y1, 7, hot ? 0xFF34364A : 0xFF292A37);
        }
    }

    public int chipText(boolean danger) {
        return 0xFFFFFFFF;
    }

    /** A message bubble; the player's own in blue. */
    public void bubble(GuiGraphics g, int x0, int y0, int x1, int y1, boolean mine) {
        if (mine) {
            Ui.round(g, x0, y0, x1, y1, 7.5f, 0xFF7771E4);
            return;
        }
        Ui.round(g, x0, y0, x1, y1, 7.5f, 0xFF292A37);
    }

    public int bubbleText(boolean mine) {
        return mine ? 0xFFFFFFFF : 0xFFF7F7FC;
    }

    public int bubbleDim(boolean mine) {
        return mine ? 0xA6FFFFFF : 0xFFA1A3B8;
    }

    /**
     * One voice note in a thread: play or pause, a waveform, the length. {@code progress} is how far
     * along playback is, or negative when it is not playing.
     *
     * <p>The waveform is derived from {@code seed}, so the same note always looks the same.
     */
    public void voiceNote(GuiGraphics g, int x0, int y0, int x1, int y1, boolean mine, float progress, int seed, String length, boolean hot) {
        float cy = (y0 + y1) / 2f;
        float px = x0 + 11;
        int ink = bubbleText(mine);

        Ui.circle(g, px, cy, 7, mine ? (hot ? 0x4DFFFFFF : 0x33FFFFFF) : (hot ? 0xFF3E4056 : 0xFF34364A));
        if (progress >= 0) Glyphs.PAUSE.center(g, px, cy, 6, ink);
        else Glyphs.PLAY.center(g, px + 0.7f, cy, 6.5f, ink);

        int lw = font().m_92895_(length);
        float left = x0 + 22, right = x1 - lw - 9;
        // There are at least 4 bars even in a narrow bubble. With 52 px between left and right
        // there are 20 bars, 2.6 px apart.
        int bars = Math.max(4, (int) ((right - left) / 2.6f));
        float step = (right - left) / bars;
        for (int i = 0; i < bars; i++) {
            // The heights depend only on seed and the bar index, so a note looks the same on every
            // redraw.
            double wave = Math.abs(Math.sin(seed * 0.73 + i * 0.9) * Math.sin(i * 0.37 + seed * 1.7));
            float height = 2 + (float) wave * 7;
            float bx = left + i * step + step / 2f;
            // A bar is lit once its centre fraction (i + 0.5) / bars reaches progress. With 20
            // bars and progress 0.5, bars 0 to 9 are lit. A negative progress draws every bar at
            // 0.75.
            float alpha = progress < 0 ? 0.75f : (i + 0.5f) / bars <= progress ? 1f : 0.35f;
            Ui.round(g, bx - 0.6f, cy - height / 2f, bx + 0.6f, cy + height / 2f, 0.6f, Ui.alpha(ink, alpha));
        }

        Ui.text(g, length, x1 - lw - 5, Math.round(cy - 3.5f), bubbleDim(mine));
    }

    /** An action in the attachment menu; a green disc when on. */
    public void attachIcon(GuiGraphics g, Glyph glyph, float cx, float cy, boolean mine, boolean on) {
        if (on) gradientDisc(g, cx, cy, 7, 0xFF48C78E, 0xFF48C78E);
        else Ui.circle(g, cx, cy, 7, mine ? 0x33FFFFFF : 0xFF34364A);
        glyph.center(g, cx, cy, 8, on || mine ? 0xFFFFFFFF : 0xFF8D8BFF);
    }

    /** A bubble with three bouncing dots while somebody is typing. */
    public void typingBubble(GuiGraphics g, int x0, int y0, int x1, int y1, long now) {
        bubble(g, x0, y0, x1, y1, false);
        float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f;
        for (int k = 0; k < 3; k++) {
            // Each dot runs a 900-unit cycle, lagging the one before by 0.18 of it. It lifts only
            // in the first 35% of the cycle and rests for the rest.
            double phase = ((now / 900.0) - k * 0.18) % 1.0;
            float lift = phase < 0.35 ? (float) Math.sin(phase / 0.35 * Math.PI) : 0;
            Ui.circle(g, cx + (k - 1) * 5, cy - lift * 1.6f, 1.5f, Ui.alpha(0xFFF7F7FC, 0.45f + lift * 0.5f));
        }
    }

    /** The attachment toggle next to the composer. */
    public void attach(GuiGraphics g, float cx, float cy, boolean open, boolean hot) {
        int color = open ? accent() : hot ? 0xFFF7F7FC : 0xFFA1A3B8;
        // a cross while open, a plus while closed
        if (open) Glyphs.CROSS.center(g, cx, cy, 6, color);
        else Glyphs.PLUS.center(g, cx, cy, 7, color);
    }

    /** The microphone button. */
    public void mic(GuiGraphics g, float cx, float cy, boolean hot) {
        Ui.circle(g, cx, cy, 8.5f, hot ? 0xFFABA9FF : 0xFF8D8BFF);
        Glyphs.MIC.center(g, cx, cy, 9, 0xFF141321);
    }

    /** The composer while recording: a pill with a pulsing red dot. */
    public void recordBar(GuiGraphics g, int x0, int y0, int x1, int y1, long now) {
        float r = (y1 - y0) / 2f;
        Ui.round(g, x0, y0, x1, y1, r, 0xFF2A1A21);
        Ui.outline(g, x0, y0, x1, y1, r, 0.5f, 0x40FF4D5E);

        // The dot's alpha swings between 0.1 and 1.
        float pulse = (float) (0.55 + 0.45 * Math.sin(now / 260.0));
        Ui.circle(g, x0 + 21, (y0 + y1) / 2f, 2.6f, Ui.alpha(0xFFF35F74, pulse));
    }

    /** A popup menu panel. */
    public void menu(GuiGraphics g, int x0, int y0, int x1, int y1) {
        Ui.round(g, x0, y0 + 1.5f, x1, y1 + 1.5f, 8, 0x59000000);
        Ui.round(g, x0, y0, x1, y1, 8, 0xFA1D1E28);
        Ui.outline(g, x0, y0, x1, y1, 8, 0.5f, 0xFF30313E);
    }

    /** One row of a menu: glyph and label. */
    public void menuRow(GuiGraphics g, int x0, int y0, int x1, int y1, Glyph glyph, Component label, boolean hot) {
        if (hot) Ui.round(g, x0, y0, x1, y1, 6, 0x17FFFFFF);
        float cy = (y0 + y1) / 2f;
        glyph.center(g, x0 + 9, cy, 8, 0xFF8D8BFF);
        Ui.text(g, Ui.clip(label.getString(), x1 - x0 - 22), x0 + 18, Math.round(cy - 3.5f), 0xFFF7F7FC);
    }

    /** The report flag on a message bubble. */
    public void reportChip(GuiGraphics g, float cx, float cy, boolean armed, boolean hot) {
        iconChip(g, cx, cy, Glyphs.FLAG, armed, hot);
    }

    /** The smile that opens a bubble's reaction tray; lit while the tray is open. */
    public void reactChip(GuiGraphics g, float cx, float cy, boolean open, boolean hot) {
        // Never armed, so never red. Being open lights it the same way as hover.
        iconChip(g, cx, cy, Glyphs.SMILE, false, hot || open);
    }

    /** One reaction's counter pill under a bubble. */
    public void reactionPill(GuiGraphics g, float x0, float y0, float x1, float y1, boolean mine, boolean hot) {
        Ui.round(g, x0, y0, x1, y1, (y1 - y0) / 2f, hot ? 0xFF3E4056 : 0xFF2C2D3C);
        Ui.outline(g, x0, y0, x1, y1, (y1 - y0) / 2f, 1, page());
    }

    /** The reaction tray, drawn like a menu. */
    public void reactionTray(GuiGraphics g, int x0, int y0, int x1, int y1) {
        menu(g, x0, y0, x1, y1);
    }

    /** A small round chip with a glyph; red when armed. */
    public void iconChip(GuiGraphics g, float cx, float cy, Glyph glyph, boolean armed, boolean hot) {
        if (armed) gradientDisc(g, cx, cy, 6, 0xFFF35F74, 0xFFF35F74);
        else Ui.circle(g, cx, cy, 6, hot ? 0xFF3E4056 : 0xFF292A37);
        glyph.center(g, cx + 0.4f, cy, 6.5f, armed || hot ? 0xFFFFFFFF : 0xFFA1A3B8);
    }

    /** A round checkbox: filled with a tick when on, an empty ring otherwise. */
    public void check(GuiGraphics g, float cx, float cy, boolean on, boolean hot) {
        if (on) { Ui.circle(g, cx, cy, 5.5f, 0xFF8D8BFF); Glyphs.CHECK.center(g, cx, cy, 6, 0xFF141321); }
        else Ui.ring(g, cx, cy, 5.5f, 4.7f, hot ? 0xFFA1A3B8 : 0xFF6B6D82);
    }

    /**
     * A navigation pill: an arrow rotated by {@code angle}, with the title and the distance beside it.
     */
    public void waypoint(GuiGraphics g, int cx, int y, float angle, String title, String distance) {
        Font font = font();
        Component head = Ui.bold(title);
        // The width is 30 px for the arrow column, plus the wider of title and distance, plus 8 px
        // of right padding.
        int w = 30 + Math.max(font.m_92852_(head), font.m_92895_(distance)) + 8;
        int x0 = cx - w / 2;
        Ui.round(g, x0, y + 1.5f, x0 + w, y + 25.5f, 12, 0x40000000);
        Ui.round(g, x0, y, x0 + w, y + 24, 12, 0xEE1D1E28);
        Ui.outline(g, x0, y, x0 + w, y + 24, 12, 0.5f, 0xFF30313E);

        float ax = x0 + 13, ay = y + 12;
        Ui.circle(g, ax, ay, 8.5f, 0xFF62CA9C);
        // The same push, translate, rotate and pop as mapMe, so the arrow turns about its disc.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ax, ay, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(angle));
        Glyphs.NAV.center(g, 0, 0, 9, 0xFFFFFFFF);
        g.m_280168_().m_85849_();

        Ui.text(g, head, x0 + 27, y + 3, 0xFFF7F7FC);
        Ui.text(g, distance, x0 + 27, y + 13, 0xFFA1A3B8);
    }

    /** Colour of small time stamps. */
    public int stampText() {
        return 0xFF6B6D82;
    }

    /** The composer's input bar. */
    public void inputBar(GuiGraphics g, int x0, int y0, int x1, int y1) {
        Ui.round(g, x0, y0, x1, y1, (y1 - y0) / 2f, 0xFF1D1E28);
        Ui.outline(g, x0, y0, x1, y1, (y1 - y0) / 2f, 0.5f, 0xFF30313E);
    }

    /** The send button. Lit once there is something to send. */
    public void send(GuiGraphics g, float cx, float cy, boolean enabled, boolean hot) {
        Ui.circle(g, cx, cy, 8.5f, enabled ? (hot ? 0xFFABA9FF : 0xFF8D8BFF) : 0xFF292A37);
        Glyphs.SEND.center(g, cx, cy, 9, enabled ? 0xFF141321 : 0xFF6B6D82);
    }

    public void button(GuiGraphics g, float cx, float cy, float r, Button kind, boolean hot) {
        // the disc colour by kind: green to accept, red to hang up, and so on
        switch (kind) {
            // Every constant has a disc case here. The ink switch below uses a default for the
            // rest.
            case ACCEPT, CALL, SEND -> Ui.circle(g, cx, cy, r, hot ? 0xFF62D6A1 : 0xFF48C78E);
            case DECLINE, END -> Ui.circle(g, cx, cy, r, hot ? 0xFFFF7A8D : 0xFFF35F74);
            case MUTE, SPEAKER, ADD, CANCEL -> Ui.circle(g, cx, cy, r, hot ? 0x24FFFFFF : 0x14FFFFFF);
            case MUTED, SPEAKER_ON -> Ui.circle(g, cx, cy, r, 0xFFA4A0FF);
            case MESSAGE, VOICEMAIL -> Ui.circle(g, cx, cy, r, hot ? 0xFFABA9FF : 0xFF8D8BFF);
        }

        // then the glyph on top
        int ink = switch (kind) {
            case ACCEPT, CALL, SEND -> 0xFF082519;
            case MUTED, SPEAKER_ON -> 0xFF161627;
            case MESSAGE, VOICEMAIL -> 0xFF141321;
            default -> 0xFFFFFFFF;
        };
        switch (kind) {
            case SEND -> Glyphs.SEND.center(g, cx, cy, r * 0.85f, ink);
            case DECLINE, END -> Glyphs.HANGUP.center(g, cx, cy, r * 1.07f, ink);
            case MUTE, MUTED -> Glyphs.MIC.center(g, cx, cy, r * 0.87f, ink);
            case SPEAKER, SPEAKER_ON -> Glyphs.SPEAKER.center(g, cx, cy, r * 0.80f, ink);
            case ADD -> Glyphs.PLUS.center(g, cx, cy, r * 0.75f, ink);
            case CANCEL -> Glyphs.CROSS.center(g, cx, cy, r * 0.6f, ink);
            case MESSAGE -> Glyphs.CHAT.center(g, cx, cy, r * 0.9f, ink);
            case VOICEMAIL -> Glyphs.VOICEMAIL.center(g, cx, cy, r * 0.55f, ink);
            // ACCEPT and CALL reach this default and get the phone glyph.
            default -> Glyphs.PHONE.center(g, cx, cy, r * 0.87f, ink);
        }
    }

    /** A disc filled with a vertical gradient. */
    private static void gradientDisc(GuiGraphics g, float cx, float cy, float r, int top, int bottom) {
        Ui.roundGradient(g, cx - r, cy - r, cx + r, cy + r, r, top, bottom);
    }

    /** The label under a call button. */
    public int buttonLabel(boolean hot) {
        return hot ? 0xFFFFFFFF : 0xFFD2D5DE;
    }

    /**
     * Rings expanding off a button while {@code ringing}.
     */
    public void halo(GuiGraphics g, float cx, float cy, float r, boolean ringing, long now) {
        // Nothing is drawn unless ringing.
        if (!ringing) return;
        for (int k = 0; k < 3; k++) {
            // Three rings are staggered by a third of a 1700-unit cycle. Each grows from r + 3 to
            // r + 19 while fading from 0.45 alpha to 0.
            float phase = (now / 1700f + k / 3f) % 1f;
            float rr = r + 3 + phase * 16;
            Ui.outline(g, cx - rr, cy - rr, cx + rr, cy + rr, r * 0.66f + 3 + phase * 16, 1f, Ui.alpha(0xFFA4A0FF, (1 - phase) * 0.45f));
        }
    }

    /**
     * The pill that stands for a call outside the call screen; greyed once the call has ended.
     */
    public void pill(GuiGraphics g, int x0, int y0, int x1, int y1, boolean ended) {
        Ui.round(g, x0, y0, x1, y1, 8, 0xEE1D1E28);
        Ui.outline(g, x0, y0, x1, y1, 8, 0.5f, 0xFF30313E);
        float cy = (y0 + y1) / 2f;
        Ui.circle(g, x0 + 10.5f, cy, 5.5f, ended ? 0xFF292A37 : 0xFF48C78E);
        Glyphs.PHONE.center(g, x0 + 10.5f, cy, 6.5f, ended ? 0xFFA1A3B8 : 0xFF082519);
    }

    /**
     * Toast background, drawn at the origin with size {@code w} by {@code h}.
     */
    public void toast(GuiGraphics g, int w, int h) {
        // This is drawn at the origin, so the caller has to translate to the toast's place first.
        // The shadow is the same shape 1.5 px lower, drawn first.
        Ui.round(g, 0, 1.5f, w, h + 1.5f, 11, 0x50000000);
        Ui.round(g, 0, 0, w, h, 11, 0xF21D1E28);
        Ui.outline(g, 0, 0, w, h, 11, 0.5f, 0xFF30313E);
    }

    public void toastIcon(GuiGraphics g, App app, float cx, float cy) {
        appIcon(g, app, cx, cy, 20, false);
    }

    /** The glyph shown in an empty list. */
    public void empty(GuiGraphics g, Glyph glyph, float cx, float cy) {
        Ui.circle(g, cx, cy, 16, 0x0FFFFFFF);
        glyph.center(g, cx, cy, 15, 0xFF4F5260);
    }

    /**
     * One tab of a tab bar: glyph and label; the selected tab takes the accent.
     */
    public void tab(GuiGraphics g, Glyph glyph, Component label, float cx, int top, int cell, boolean selected, boolean hot) {
        // an empty label draws a larger glyph, centred in the cell
        int color = selected ? accent() : hot ? 0xFFF7F7FC : 0xFFA1A3B8;
        // An empty label makes a bare tab: glyph size 11 at top + 12 instead of 10 at top + 9, and
        // no text.
        boolean bare = label.getString().isEmpty();
        float cy = bare ? top + 12 : top + 9;
        // The size is capped at 16 / glyph.width(1). A glyph 2 wide at size 1 is drawn no larger
        // than 8, so wide glyphs stay within 16 px.
        glyph.center(g, cx, cy, Math.min(bare ? 11 : 10, 16 / glyph.width(1)), color);
        if (!bare) fit(g, label, cx, top + 16.5f, cell - 2, color, false);
    }

    /**
     * Draw text centred at {@code cx}, scaled down (to no less than 0.6) if it would not fit.
     */
    public static void fit(GuiGraphics g, Component text, float cx, float top, int maxWidth, int color, boolean shadow) {
        Font font = font();
        int width = font.m_92852_(text);
        // The scale is maxWidth / width, floored at 0.6. With width 120 and maxWidth 60, the ratio
        // 0.5 is raised to 0.6, so the text still spans 72 px, past maxWidth.
        float s = width > maxWidth ? Math.max(0.6f, (float) maxWidth / width) : 1;
        // Push and pop must pair, so the translate and scale apply only to this text.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, top, 0);
        g.m_280168_().m_85841_(s, s, 1);
        // x is -width / 2 in the scaled space, so the text stays centred on cx whatever the scale.
        g.m_280614_(font, text, -width / 2, 0, color, shadow);
        g.m_280168_().m_85849_();
    }

    public enum Button {ACCEPT, DECLINE, END, MUTE, MUTED, MESSAGE, CALL, SPEAKER, SPEAKER_ON, ADD, VOICEMAIL, SEND, CANCEL}

    public enum App {PHONE, MESSAGES, CONTACTS, SETTINGS}

    /** Switch animation state per screen position: {on, time it last flipped}. */
    private static final Map<Long, long[]> SWITCHES = new HashMap<>();
}
