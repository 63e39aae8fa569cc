package com.valderio.phone.client.ui;

/**
 * Every glyph the phone draws. The icon art is missing, so each icon is a blank placeholder (a
 * 7x7 grid with no ink) with no vector icon (id -1): it takes its room and draws nothing. The
 * digits and the colon carry text (clock, timers, temperature), so they are plain 5x7 and 1x7
 * pixel rows.
 *
 * <p>Read by other classes' static initialisers, so nothing here may refer back to them or touch
 * Minecraft or Ink.
 */
public final class Glyphs {
    public static final Glyph ALARM = blank();
    public static final Glyph BACK = blank();
    public static final Glyph BAG = blank();
    public static final Glyph BELL = blank();
    public static final Glyph BELL_OFF = blank();
    public static final Glyph BIRD = blank();
    public static final Glyph BKSP = blank();
    public static final Glyph BLOCK = blank();
    public static final Glyph BOLT = blank();
    public static final Glyph BOOK = blank();
    public static final Glyph CAMERA = blank();
    public static final Glyph CHAT = blank();
    public static final Glyph CHECK = blank();
    public static final Glyph CLOCK = blank();
    public static final Glyph CLOUD = blank();
    public static final Glyph COMPASS = blank();
    public static final Glyph COMPOSE = blank();
    public static final Glyph CONTACTS = blank();
    public static final Glyph CROSS = blank();
    public static final Glyph DROP = blank();
    public static final Glyph FLAG = blank();
    public static final Glyph FLAME = blank();
    public static final Glyph FLIP = blank();
    public static final Glyph FOLDER = blank();
    public static final Glyph GAMEPAD = blank();
    public static final Glyph GEAR = blank();
    public static final Glyph GLOBE = blank();
    public static final Glyph GRID = blank();
    public static final Glyph GROUP = blank();
    public static final Glyph HANGUP = blank();
    public static final Glyph HASH = blank();
    public static final Glyph HEART = blank();
    public static final Glyph HEART_LINE = blank();
    public static final Glyph HIDE = blank();
    public static final Glyph HOME = blank();
    public static final Glyph IN = blank();
    public static final Glyph KEYPAD = blank();
    public static final Glyph LETTERS = blank();
    public static final Glyph MAP = blank();
    public static final Glyph MEGAPHONE = blank();
    public static final Glyph MIC = blank();
    public static final Glyph MIC_OFF = blank();
    public static final Glyph MISSED = blank();
    public static final Glyph MOON = blank();
    public static final Glyph NAV = blank();
    public static final Glyph NEXT = blank();
    public static final Glyph OUT = blank();
    public static final Glyph PAUSE = blank();
    public static final Glyph PERSON = blank();
    public static final Glyph PHONE = blank();
    public static final Glyph PHOTO = blank();
    public static final Glyph PIN = blank();
    public static final Glyph PLAY = blank();
    public static final Glyph PLUS = blank();
    public static final Glyph RAIN = blank();
    public static final Glyph REPLY = blank();
    public static final Glyph ROOM = blank();
    public static final Glyph SEND = blank();
    public static final Glyph SHIELD = blank();
    public static final Glyph SIREN = blank();
    public static final Glyph SKULL = blank();
    public static final Glyph SMILE = blank();
    public static final Glyph SNOW = blank();
    public static final Glyph SPARKLE = blank();
    public static final Glyph SPEAKER = blank();
    public static final Glyph SPEAKER_OFF = blank();
    public static final Glyph STAR = blank();
    public static final Glyph STORM = blank();
    public static final Glyph SUN = blank();
    public static final Glyph SUNSET = blank();
    public static final Glyph SWORD = blank();
    public static final Glyph THUMB = blank();
    public static final Glyph TIMER = blank();
    public static final Glyph TRASH = blank();
    public static final Glyph TROPHY = blank();
    public static final Glyph VIDEO = blank();
    public static final Glyph VIDEO_OFF = blank();
    public static final Glyph VOICEMAIL = blank();

    // Digits for Ui.numerals when the clock font is missing; 5 columns on 7 rows.
    public static final Glyph D0 = new Glyph(" ### ", "#   #", "#   #", "#   #", "#   #", "#   #", " ### ");
    public static final Glyph D1 = new Glyph("  #  ", " ##  ", "  #  ", "  #  ", "  #  ", "  #  ", " ### ");
    public static final Glyph D2 = new Glyph(" ### ", "#   #", "    #", "   # ", "  #  ", " #   ", "#####");
    public static final Glyph D3 = new Glyph(" ### ", "#   #", "    #", "  ## ", "    #", "#   #", " ### ");
    public static final Glyph D4 = new Glyph("   # ", "  ## ", " # # ", "#  # ", "#####", "   # ", "   # ");
    public static final Glyph D5 = new Glyph("#####", "#    ", "#### ", "    #", "    #", "#   #", " ### ");
    public static final Glyph D6 = new Glyph("  ## ", " #   ", "#    ", "#### ", "#   #", "#   #", " ### ");
    public static final Glyph D7 = new Glyph("#####", "    #", "   # ", "  #  ", " #   ", " #   ", " #   ");
    public static final Glyph D8 = new Glyph(" ### ", "#   #", "#   #", " ### ", "#   #", "#   #", " ### ");
    public static final Glyph D9 = new Glyph(" ### ", "#   #", "#   #", " ####", "    #", "   # ", " ##  ");
    /** Drawn for every character that is not a digit; one column on 7 rows. */
    public static final Glyph COLON = new Glyph(" ", " ", "#", " ", "#", " ", " ");

    /** A fresh placeholder for an icon whose art is missing: seven empty rows of seven. */
    private static Glyph blank() {
        String row = "       ";
        return new Glyph(-1, row, row, row, row, row, row, row);
    }

    private Glyphs() {}
}
