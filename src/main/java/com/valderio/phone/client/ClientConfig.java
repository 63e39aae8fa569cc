package com.valderio.phone.client;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** Anything that only affects this screen, so it lives on each player's own disk. */
public final class ClientConfig
{
    /** Follow the game's own language. */
    public static final String AUTO = "auto";

    /** Every language setting the phone accepts. */
    public static final java.util.List<String> LANGUAGES = java.util.List.of("en_us", "th_th", AUTO);

    public static final ForgeConfigSpec SPEC;

    // notifications
    public static final ForgeConfigSpec.BooleanValue SILENT;
    public static final ForgeConfigSpec.BooleanValue POPUPS;
    public static final ForgeConfigSpec.IntValue RINGTONE;

    public static final ForgeConfigSpec.BooleanValue REALISTIC;

    public static final ForgeConfigSpec.BooleanValue MALI;
    public static final ForgeConfigSpec.ConfigValue<String> LANGUAGE;

    // do not disturb
    public static final ForgeConfigSpec.BooleanValue DND;
    /** Minutes since midnight on the computer's clock. */
    public static final ForgeConfigSpec.IntValue DND_FROM;
    public static final ForgeConfigSpec.IntValue DND_TO;
    /** Calls from favorites still ring. */
    public static final ForgeConfigSpec.BooleanValue DND_FAVORITES;
    /** Which wallpaper the home screen draws. */
    public static final ForgeConfigSpec.ConfigValue<String> WALLPAPER;
    /** The name your last announcement went out under. */
    public static final ForgeConfigSpec.ConfigValue<String> ANNOUNCE_FROM;
    /** Alarms on the game's clock, written as HHMM, with a leading minus for ones switched off. */
    public static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> ALARMS;

    /** Best score in Ore Merge. */
    public static final ForgeConfigSpec.IntValue BEST_MERGE;

    /** Temperature unit for the weather. */
    public static final ForgeConfigSpec.BooleanValue CELSIUS;

    static
    {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        SILENT = b.comment("No ringtone or message sounds").define("silent", false);
        POPUPS = b.comment("Show a pop-up when a text arrives").define("messagePopups", true);
        // The chosen index is passed straight to Tones.ringtone when an alarm rings.
        RINGTONE = b.comment("Which ringtone plays for incoming calls (0-2)").defineInRange("ringtone", 0, 0, 2);
        REALISTIC = b.comment("Voices on a call sound like a phone and come from where you hold it").define("realisticCalls", true);
        MALI = b.comment("Write the phone's text in its own typeface instead of the game's font").define("maliFont", true);
        // Only the strings in LANGUAGES pass the check. Adding a language means adding it to that
        // list.
        LANGUAGE = b.comment("Language inside the phone: en_us, th_th, or auto to follow the game")
                    .define("language", "en_us", v -> v instanceof String s && LANGUAGES.contains(s));
        DND = b.comment("Keep the phone quiet between quietFrom and quietUntil every day").define("doNotDisturb", false);
        // 22*60 = 1320 is 22:00, and the maximum 23*60+59 = 1439 is 23:59. Together with the 07:00
        // default below, the default quiet window crosses midnight.
        DND_FROM = b.comment("When do not disturb starts, in minutes after midnight on your computer's clock")
                    .defineInRange("quietFrom", 22 * 60, 0, 23 * 60 + 59);
        DND_TO = b.comment("When it ends, in minutes after midnight")
                  .defineInRange("quietUntil", 7 * 60, 0, 23 * 60 + 59);
        DND_FAVORITES = b.comment("Calls from favorites still ring during do not disturb").define("favoritesRing", true);
        // Any string passes this check. The names in the comment are not enforced here.
        WALLPAPER = b.comment("Home screen wallpaper: violet, aurora, dusk, ocean, meadow, nether, end or graphite")
                     .define("wallpaper", "violet", v -> v instanceof String);
        ANNOUNCE_FROM = b.comment("The name your last announcement went out under, if you're a server admin")
                         .define("announceFrom", "", v -> v instanceof String);
        ALARMS = b.comment("Alarms on the game's clock, written HHMM, with a - in front of the ones that are switched off")
                  .defineListAllowEmpty(List.of("alarms"), List::of,
                                        v -> v instanceof String s && s.matches("-?\\d{4}"));
        BEST_MERGE = b.comment("Your best score in Ore Merge").defineInRange("bestMerge", 0, 0, Integer.MAX_VALUE);
        CELSIUS = b.comment("Show temperatures in Celsius instead of Fahrenheit").define("celsius", true);

        SPEC = b.build();
    }

    private ClientConfig() {}
}
