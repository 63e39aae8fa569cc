package com.valderio.phone;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/**
 * Phone numbers: plain strings of ASCII digits. Used on both sides, so nothing client-only here.
 */
public final class Numbers {

    /** Shortest and longest valid number, in digits. 911 and 112 are the shortest in use. */
    private static final int SHORTEST = 3, LONGEST = 10;

    private Numbers() {
    }

    /**
     * Only the digits 0-9, in order; dashes, spaces, {@code * # +} and letters all go. Thai digits
     * go too, so a number typed on a Thai keypad can't turn into one that never matches.
     */
    public static String clean(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= '0' && c <= '9') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** 3 to 10 ASCII digits and nothing else. The hidden caller's "" is never valid. */
    public static boolean valid(String number) {
        if (number == null || number.length() < SHORTEST || number.length() > LONGEST) {
            return false;
        }
        return digits(number);
    }

    /**
     * How a number is shown: 911, 555-0100, 555-010-0123. Anything that is not all digits (keypad
     * text like *#06#, or "") comes back as it was. A valid number never grows past 12 characters
     * and cleans back to itself, which the 13-character number boxes rely on.
     */
    public static String pretty(String number) {
        if (number == null || number.isEmpty() || !digits(number)) {
            return number == null ? "" : number;
        }
        int n = number.length();
        if (n <= 4 || n > LONGEST) {
            return number;
        }
        if (n <= 7) {
            return number.substring(0, n - 4) + "-" + number.substring(n - 4);
        }
        return number.substring(0, n - 7) + "-" + number.substring(n - 7, n - 4) + "-" + number.substring(n - 4);
    }

    /**
     * A fresh player number: 7 digits, the first 2-9, so 8,000,000 of them and never one that starts
     * with 0 or 1. Locale.ROOT keeps the digits ASCII. The caller draws again while the number is
     * taken.
     */
    public static String random(RandomSource random) {
        return (2 + random.m_188503_(8)) + String.format(Locale.ROOT, "%06d", random.m_188503_(1_000_000));
    }

    private static boolean digits(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
