/*
 * Builds the server's Forge config spec in one static block: each option is defined on a single
 * builder and `SPEC` is built last from it. Every integer option goes through the private `range`
 * helper, which defines it and also records its min and max in `RANGES`. The public
 * `range(IntValue)` can then report those bounds to other code. The three list options carry
 * element validators; service entries must parse through `Services.parse`, and banned words and
 * admins must be non-blank strings.
 */
package com.valderio.phone;

import com.valderio.phone.server.Services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

public final class PhoneConfig
{
    /**
     * Declared above the static block on purpose: static initializers run in text order, so this
     * map already exists when the block calls `range`. Placed below the block, it would still be
     * null at that point and the first `put` would throw.
     */
    private static final Map<ForgeConfigSpec.IntValue, int[]> RANGES = new HashMap<>();

    /**
     * Assigned only after every option is defined on the builder, so it covers all of them.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue NEED_PHONE;
    public static final ForgeConfigSpec.BooleanValue DIRECTORY;
    public static final ForgeConfigSpec.IntValue RING_SECONDS;
    public static final ForgeConfigSpec.IntValue CHAT_LIMIT;
    public static final ForgeConfigSpec.BooleanValue LOG_MESSAGES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> SERVICES;
    public static final ForgeConfigSpec.IntValue MAX_CALL;
    public static final ForgeConfigSpec.IntValue ROOM_RANGE;
    public static final ForgeConfigSpec.IntValue VOICEMAIL_SECONDS;
    public static final ForgeConfigSpec.IntValue VOICEMAILS;
    public static final ForgeConfigSpec.IntValue GROUP_SIZE;
    public static final ForgeConfigSpec.IntValue NOTE_SECONDS;
    public static final ForgeConfigSpec.BooleanValue PLACES;
    public static final ForgeConfigSpec.IntValue BURST;
    public static final ForgeConfigSpec.IntValue PER_MINUTE;
    public static final ForgeConfigSpec.BooleanValue BLOCK_LINKS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BANNED_WORDS;
    public static final ForgeConfigSpec.BooleanValue BIRD;
    public static final ForgeConfigSpec.BooleanValue IMAGES;
    public static final ForgeConfigSpec.IntValue IMAGE_KB;
    public static final ForgeConfigSpec.IntValue POSTS;
    public static final ForgeConfigSpec.IntValue UPLOADS;
    public static final ForgeConfigSpec.BooleanValue VIDEO;
    public static final ForgeConfigSpec.IntValue VIDEO_FPS;
    public static final ForgeConfigSpec.IntValue VIDEO_KB;
    public static final ForgeConfigSpec.BooleanValue GAMES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ADMINS;

    static
    {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        NEED_PHONE = b.comment("Players need a phone somewhere in their inventory to call, text and get notified")
                      .define("requirePhoneItem", true);
        DIRECTORY = b.comment("List online players and their numbers in everyone's contacts, so nobody has to trade numbers first.",
                             "Off means a number shows up as just a number until you save it, like a real phone")
                     .define("onlinePlayerList", false);

        // For example, this defines `ringSeconds` with default 30 and limits 5 to 120, and stores
        // {5, 120} in `RANGES` under the returned value.
        RING_SECONDS = range(b.comment("How long a call rings before it counts as missed"),
            "ringSeconds", 30, 5, 120);
        CHAT_LIMIT = range(b.comment("How many messages each conversation keeps"),
            "messagesPerChat", 200, 20, 2000);
        LOG_MESSAGES = b.comment("Print every text message to the server log").define("logMessages", false);
        // An entry counts as valid only when `Services.parse` returns non-null for it. The default
        // supplier gives two entries in the number|duty|name form.
        SERVICES = b.comment("Service numbers written as number|duty|name, like 911|police|Police.",
                    "Calling one rings every online player whose scoreboard tag or team is the duty name.",
                    "The first one to pick up takes the call")
                    .defineListAllowEmpty(List.of("services"), () -> List.of("911|police|Police", "112|medic|Medic"),
                                          v -> v instanceof String s && Services.parse(s) != null);
        MAX_CALL = range(b.comment("Most people that can be on one group call"),
            "maxCallSize", 8, 2, 16);
        ROOM_RANGE = range(b.comment("With the room mic on, voices within this many blocks of the phone go down the line too"),
            "roomMicRange", 6, 2, 32);
        VOICEMAIL_SECONDS = range(b.comment("Longest voicemail someone can leave, in seconds"),
            "voicemailSeconds", 30, 5, 120);
        VOICEMAILS = range(b.comment("How many voicemails each player keeps. 0 turns voicemail off"),
            "voicemailsPerPlayer", 10, 0, 50);
        GROUP_SIZE = range(b.comment("Most people in one group chat, counting whoever made it"),
            "maxGroupSize", 10, 3, 32);
        NOTE_SECONDS = range(b.comment("Longest voice message in a chat, in seconds. 0 turns voice messages off"),
            "voiceMessageSeconds", 30, 0, 120);
        PLACES = b.comment("Let players send their location in a chat").define("shareLocation", true);
        BURST = range(b.comment("How many messages someone can fire off back to back before the spam guard kicks in"),
            "messageBurst", 5, 1, 50);
        PER_MINUTE = range(b.comment("How fast that allowance refills, in messages per minute"),
            "messagesPerMinute", 80, 5, 600);
        BLOCK_LINKS = b.comment("Replace web links in texts with ***").define("blockLinks", false);
        // The default is an empty list, and only non-blank strings pass the element check, so an
        // empty word can never be listed.
        BANNED_WORDS = b.comment("Words that get starred out of texts and group names")
                        .defineListAllowEmpty(List.of("bannedWords"), List::of,
                                              v -> v instanceof String s && !s.isBlank());
        BIRD = b.comment("Turn on Pink Bird, the public posting app everyone on the server shares")
                .define("pinkBird", true);
        IMAGES = b.comment("Let players upload profile photos and attach photos to Pink Bird posts")
                  .define("allowImages", true);
        IMAGE_KB = range(b.comment("Largest photo the server accepts after the phone shrinks it, in kilobytes"),
            "maxImageKB", 96, 16, 512);
        POSTS = range(b.comment("How many Pink Bird posts the server keeps. Older ones and their replies and photos get deleted"),
            "postsKept", 300, 20, 5000);
        UPLOADS = range(b.comment("How many photos one player can upload per hour"),
            "uploadsPerHour", 20, 1, 200);
        VIDEO = b.comment("Let players turn their camera on during calls").define("allowVideo", true);
        VIDEO_FPS = range(b.comment("Most frames per second one player's back camera sends during a video call"),
            "videoFps", 6, 1, 15);
        VIDEO_KB = range(b.comment("Largest single video frame the server passes on, in kilobytes"),
            "videoFrameKB", 12, 2, 60);
        GAMES = b.comment("Let players challenge each other to games on their phones").define("allowGames", true);
        // This uses the same element rule as banned words: any non-blank string is accepted,
        // whether it is a name or a UUID.
        ADMINS = b.comment("Players who can open the Admin app, by name or UUID. Admins can add more from inside the app")
                  .defineListAllowEmpty(List.of("admins"), List::of,
                                        v -> v instanceof String s && !s.isBlank());

        // Any option defined on `b` after this call would not be part of `SPEC`.
        SPEC = b.build();
    }

    /**
     * Defines the value and records its bounds together, so every integer option made here can be
     * looked up by the public overload. The key is the `IntValue` instance this returns.
     */
    private static ForgeConfigSpec.IntValue range(ForgeConfigSpec.Builder b, String key, int def, int min, int max)
    {
        ForgeConfigSpec.IntValue v = b.defineInRange(key, def, min, max);
        RANGES.put(v, new int[] { min, max });
        return v;
    }

    /** Inclusive bounds an IntValue is held to, for anything else that reads or edits it. */
    public static int[] range(ForgeConfigSpec.IntValue v)
    {
        // An `IntValue` that never went through the private helper gets {0, Integer.MAX_VALUE}, so
        // callers always receive two bounds.
        return RANGES.getOrDefault(v, new int[] { 0, Integer.MAX_VALUE });
    }

    /**
     * This is a holder of static values only, so it cannot be instantiated.
     */
    private PhoneConfig() {}
}
