/*
 * Renders a weather report that mixes server and client data: the sky state, whether weather
 * cycles, and the upcoming changes come from the packet in PhoneClient.weather, while biome,
 * temperature, time of day, moon and humidity are read from the local level each frame. shown()
 * requests a report as soon as the page appears. render shows a loading card until a report exists
 * and a quiet card when the report has no sky. Otherwise it stacks a hero card, a changes panel
 * and a clock panel inside a Scroll.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.Alarms;
import com.valderio.phone.client.ClientConfig;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.WeatherPacket;
import com.valderio.phone.server.Weather;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/** Weather: the sky and its upcoming changes come from PhoneClient.weather's packet, the reading
 *  (biome, temperature at this spot) from the local level. It asks for a fresh report every 100 ticks
 *  so the countdown and the clock stay current. */
public class WeatherPage extends Page {
    /**
     * Eight phase keys, indexed directly by the value read into moon for the clock panel.
     */
    private static final String[] MOONS = {
            "full", "waning_gibbous", "last_quarter", "waning_crescent",
            "new", "waxing_crescent", "first_quarter", "waxing_gibbous"
    };

    private final Scroll scroll = new Scroll();
    /**
     * Counts this page's ticks; every hundredth one sends another WEATHER request.
     */
    private int clock;

    public WeatherPage(PhoneScreen phone) { super(phone); }

    @Override
    protected void shown() { PhoneClient.act(ActionPacket.Op.WEATHER); }

    @Override
    protected void tick() {
        if (++clock % 100 == 0) PhoneClient.act(ActionPacket.Op.WEATHER);
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float pt) {
        var s = skin();
        int top = header(g, tr("isaacphone.app.weather").getString(), true);
        var mc = Minecraft.m_91087_();
        // Nothing past the header is drawn until both the level and the player exist.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        WeatherPacket report = PhoneClient.weather;
        int bottom = y + h;
        if (report == null) {
            empty(g, Glyphs.CLOUD, "isaacphone.weather.loading", top, bottom);
            return;
        }

        BlockPos spot = mc.f_91074_.m_20183_();
        Holder<Biome> at = mc.f_91073_.m_204166_(spot);
        Biome biome = at.m_203334_();
        long day = mc.f_91073_.m_46468_();
        // floorMod keeps the time of day in 0..23999 even for a negative day time; 25000 gives
        // 1000.
        long tod = Math.floorMod(day, 24000L);
        boolean night = tod >= 12500L && tod < 23500L;
        Biome.Precipitation rainKind = biome.m_264600_(spot);
        int sky = Weather.now(report);

        if (!report.sky()) {
            // No sky in this dimension: show a quiet card instead.
            empty(g, mc.f_91073_.m_6042_().f_63857_() ? Glyphs.FLAME : Glyphs.SPARKLE,
                    "isaacphone.weather.none", top, bottom);
            return;
        }

        int scrolled = scroll.at();
        phone.clip(g, x, top, x + w, bottom);
        int ry = top + 3 - scrolled, x0 = x + 6, x1 = x + w - 6;

        // The hero: a sky coat by what is falling, the glyph big, the word, and the temperature here.
        int coat = sky == Weather.STORM ? 2
                : sky == Weather.RAIN ? (rainKind == Biome.Precipitation.SNOW ? 3 : rainKind == Biome.Precipitation.NONE ? 0 : 1) : 0;
        // The night tint applies only to the clear coat.
        s.weatherHero(g, x0, ry, x1, ry + 66, coat, night && coat == 0);
        Glyph hero = switch (coat) {
            case 2 -> Glyphs.STORM;
            case 1 -> Glyphs.RAIN;
            case 3 -> Glyphs.SNOW;
            default -> night ? Glyphs.MOON : Glyphs.SUN;
        };
        hero.center(g, x0 + 22, ry + 22, 22, 0xFFFFFFFF);
        String word = switch (coat) {
            case 2 -> "storm";
            case 1 -> "rain";
            case 3 -> "snow";
            default -> sky == Weather.RAIN ? "dry" : night ? "clear_night" : "clear";
        };
        Ui.text(g, Ui.bold(tr("isaacphone.weather." + word).getString()), x0 + 9, ry + 41, 0xFFFFFFFF);
        Ui.text(g, Component.m_237113_(Ui.clip(biomeName(at), x1 - x0 - 18)), x0 + 9, ry + 52, 0xCCFFFFFF);
        // Counted as wet only when the sky is not clear and something actually falls here, so a
        // dry biome during rain keeps its reading.
        String temp = temperature(biome, spot, night, sky != Weather.CLEAR && coat != 0);
        Ui.numerals(g, temp, x1 - 8 - Ui.numeralWidth(temp, 20) / 2f, ry + 12, 20, 0xFFFFFFFF);
        ry += 72;

        // Upcoming changes of the sky, or why it holds.
        List<Weather.Change> next = Weather.changes(report, Math.max(0L, mc.f_91073_.m_46467_() - PhoneClient.weatherAt));
        // At least one row, so the panel has space for the hold or soon line when no change is
        // listed.
        int rows = Math.max(1, next.size());
        s.panel(g, x0, ry, x1, ry + 16 + rows * 16, 10, false);
        Ui.text(g, tr("isaacphone.weather.next"), x0 + 8, ry + 5, s.dim());
        int wy = ry + 17;
        if (!report.cycle()) {
            Glyphs.PAUSE.center(g, x0 + 14, wy + 4, 9, s.accent());
            Ui.text(g, tr("isaacphone.weather.hold"), x0 + 24, wy, s.text());
        } else if (next.isEmpty()) {
            Glyphs.CLOCK.center(g, x0 + 14, wy + 4, 9, s.accent());
            Ui.text(g, tr("isaacphone.weather.soon"), x0 + 24, wy, s.text());
        }
        for (var change : next) {
            Glyph glyph = change.to() == Weather.STORM ? Glyphs.STORM
                    : change.to() == Weather.RAIN ? (rainKind == Biome.Precipitation.SNOW ? Glyphs.SNOW : Glyphs.RAIN)
                    : night ? Glyphs.MOON : Glyphs.SUN;
            glyph.center(g, x0 + 14, wy + 4, 9, s.accent());
            String when = change.to() == Weather.STORM ? "storm_in"
                    : change.to() == Weather.RAIN ? (rainKind == Biome.Precipitation.SNOW ? "snow_in" : "rain_in") : "clears_in";
            Ui.text(g, Component.m_237113_(Ui.clip(
                    tr("isaacphone.weather." + when, span(change.ticks())).getString(), x1 - x0 - 30)), x0 + 24, wy, s.text());
            wy += 16;
        }
        ry += 16 + rows * 16 + 6;

        // The sky's clock: the day, the time, what comes next, the moon tonight, and the humidity.
        s.panel(g, x0, ry, x1, ry + 104, 10, false);
        int minute = Alarms.gameMinute(day);
        // Day numbers start at 1: a day time of 30000 is day 2.
        ry = stat(g, x0, ry, x1, Glyphs.CLOCK, tr("isaacphone.weather.day", day / 24000 + 1).getString(),
                String.format("%02d:%02d", minute / 60, minute % 60), true);
        String light = tod < 12000 ? "sunset_in" : tod < 13000 ? "night_in" : "sunrise_in";
        // For example, tod 6000 gives sunset in 6000 ticks, which span shows as 5 minutes; tod
        // 12500 gives night in 500 ticks; tod 20000 gives sunrise in 4000.
        long away = tod < 12000 ? 12000 - tod : tod < 13000 ? 13000 - tod : 24000 - tod;
        ry = stat(g, x0, ry, x1, tod < 13000 ? Glyphs.SUNSET : Glyphs.SUN,
                tr("isaacphone.weather." + light).getString(), span(away), true);
        int moon = mc.f_91073_.m_46941_();
        ry = stat(g, x0, ry, x1, Glyphs.MOON, tr("isaacphone.weather.moon").getString(),
                tr("isaacphone.weather.moon." + MOONS[moon]).getString(), true);
        int wet = Math.round(biome.getModifiedClimateSettings().f_47683_() * 100);
        // Humidity is a climate-settings value times 100, raised to at least 95 percent while the
        // sky is not clear and the biome has precipitation.
        if (sky != Weather.CLEAR && rainKind != Biome.Precipitation.NONE) wet = Math.max(wet, 95);
        ry = stat(g, x0, ry, x1, Glyphs.DROP, tr("isaacphone.weather.humidity").getString(), wet + "%", false);
        ry += 6;

        phone.unclip(g);
        // ry began at top + 3 - scrolled, so adding scrolled back gives the content height
        // whatever the offset.
        scroll.content = ry + scrolled - top;
        scroll.view = bottom - top;
        scroll.bar(g, s, x + w - 3, top, bottom - top);
    }

    /** One clock-panel row: icon, a dim label, a bold value, and its hairline. */
    private int stat(GuiGraphics g, int x0, int y0, int x1, Glyph glyph, String label, String value, boolean line) {
        var s = skin();
        glyph.center(g, x0 + 13, y0 + 13, 9, s.accent());
        Ui.text(g, Component.m_237113_(Ui.clip(label, x1 - x0 - 32)), x0 + 26, y0 + 4, s.dim());
        Ui.text(g, Ui.bold(Ui.clip(value, x1 - x0 - 32)), x0 + 26, y0 + 14, s.text());
        if (line) s.panelSeparator(g, x0 + 26, y0 + 25, x1);
        // Each row is 26 pixels tall; the returned value is where the next row starts.
        return y0 + 26;
    }

    /** The biome's translated name, or its id path spelled out when no translation exists. */
    static String biomeName(Holder<Biome> at) {
        return at.m_203543_().map(ResourceKey::m_135782_).map(id -> {
            // The key is biome.<namespace>.<path>; a translatable component with no entry returns
            // the key itself, which is how a missing name is spotted, so a path dark_forest shows
            // as dark forest. A holder without a key gives an empty string.
            String key = "biome." + id.m_135827_() + "." + id.m_135815_();
            Component lang = Component.m_237115_(key);
            return lang.getString().equals(key) ? id.m_135815_().replace('_', ' ') : lang.getString();
        }).orElse("");
    }

    /** A rough temperature at the player: the biome's base temperature, cooled with altitude above y80,
     *  at night and while it rains, shown in the configured unit. */
    static String temperature(Biome biome, BlockPos pos, boolean night, boolean wet) {
        float t = biome.m_47554_();
        // Above y 80 the base value drops 0.05 per 40 blocks, so y 120 takes off 0.05.
        if (pos.m_123342_() > 80) t -= 0.05f * (pos.m_123342_() - 80) / 40.0f;
        // Two straight lines that meet at t = 1 with 25 °C. For example, t 0.75 gives 10 + 0.35 *
        // 25 = 18.75, and night makes 14.75, shown as 15° or in Fahrenheit as 14.75 * 9 / 5 + 32 =
        // 58.55, shown as 59°.
        float celsius = t > 1.0f ? 25.0f + (t - 1.0f) * 12.0f : 10.0f + (t - 0.4f) * 25.0f;
        if (night) celsius -= 4.0f;
        if (wet) celsius -= 3.0f;
        if (ClientConfig.CELSIUS.get()) return Math.round(celsius) + "\u00B0";
        return Math.round(celsius * 9 / 5 + 32) + "\u00B0";
    }

    /** A tick span as seconds under a minute, minutes under an hour, then hours and minutes. */
    String span(long ticks) {
        // Seconds never drop below 1, so a zero span reads as one second; minutes round to the
        // nearest, so 89 seconds is 1 minute and 90 is 2, and 125 minutes is passed as 2 hours and
        // 5 minutes before lower-casing.
        long sec = Math.max(1, ticks / 20);
        if (sec < 60) return tr("isaacphone.weather.seconds", sec).getString();
        long min = (sec + 30) / 60;
        if (min < 60) return tr("isaacphone.weather.minutes", min).getString();
        return tr("isaacphone.weather.hours", min / 60, min % 60).getString().toLowerCase(Locale.ROOT);
    }

    /**
     * Every wheel event moves this page's scroll and counts as handled.
     */
    @Override
    protected boolean scrolled(double mx, double my, double d) { scroll.wheel(d); return true; }
}
