package com.valderio.phone.client;

import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

/**
 * Shapes Thai combining marks: tone marks and marks around a consonant are
 * swapped for private-use variants placed for the preceding consonant and
 * marks. A tone is held back one codepoint so a following sara am can move it.
 * Strings with no Thai marks pass through untouched.
 */
public final class Thai {
    /** Start of the private-use block holding the shifted variants. */
    public static final int PUA = 0xF0000;
    /** Mark shifted left for an ascender. */
    public static final int LEFT = 1;
    /** Tone raised above a mark. */
    public static final int HIGH = 2;
    /** Tone raised above a mark and shifted left for an ascender. */
    public static final int HIGH_LEFT = 3;
    /** Below mark lowered under a descender. */
    public static final int LOW = 4;
    /** Tone before a sara am. */
    public static final int LIFT = 5;
    /** Tone before a sara am, shifted left for an ascender. */
    public static final int LIFT_LEFT = 6;

    private static final int AM = 0x0E33;

    // ── classification ──────────────────────────────────────────────────────
    /** A Thai consonant that can carry tone marks. */
    public static boolean consonant(int c) { return c >= 0x0E01 && c <= 0x0E2E; }

    /** Consonants with ascenders (ป ฝ ฟ ฬ). */
    static boolean tall(int c) {
        return c == 0x0E1B || c == 0x0E1D || c == 0x0E1F || c == 0x0E2C;
    }

    /** Consonants with descenders (ญ ฎ ฏ ฐ ฤ ฦ). */
    static boolean deep(int c) {
        return c == 0x0E0D || c == 0x0E0E || c == 0x0E0F || c == 0x0E10
                || c == 0x0E24 || c == 0x0E26;
    }

    /** Marks that stack above a consonant (mai han-akat, sara i to sara uee, maitaikhu, nikhahit). */
    static boolean above(int c) {
        return c == 0x0E31 || c >= 0x0E34 && c <= 0x0E37
                || c == 0x0E47 || c == 0x0E4D;
    }

    /** Tone marks, thanthakhat and yamakkan. */
    static boolean tone(int c) {
        return c >= 0x0E48 && c <= 0x0E4C || c == 0x0E4E;
    }

    /** Marks that sit below a consonant (sara u, sara uu, phinthu). */
    static boolean below(int c) { return c >= 0x0E38 && c <= 0x0E3A; }

    /** Any combining mark that may stack (zero-width). */
    static boolean mark(int c) { return above(c) || tone(c) || below(c); }

    /**
     * The codepoint to emit for a mark: the plain mark for kind 0, otherwise
     * its private-use variant of the given kind.
     */
    static int variant(int kind, int mark) {
        // Each kind gets its own 256-codepoint page, and the mark keeps its offset in the Thai
        // block: LEFT (1) on sara i (0x0E34) gives 0xF0000 + 0x100 + 0x34 = 0xF0134.
        return kind == 0 ? mark : PUA + (kind << 8) + (mark - 0x0E00);
    }

    /** Fast scan: strings without Thai marks skip the shaping. */
    public static boolean has(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Surrogate chars never fall in this range, so a char scan is enough. The range also
            // takes in some vowels that are not marks, which only costs a shaping pass.
            if (c >= 0x0E31 && c <= 0x0E4E) return true;
        }
        return false;
    }

    public static String shape(String s) {
        if (!has(s)) return s;
        StringBuilder out = new StringBuilder(s.length() + 8);
        // This sink never stops, so every codepoint is written, including a tone released by the
        // flush at the end.
        Shaper shaper = new Shaper((index, style, c) -> { out.appendCodePoint(c); return true; });
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            // Only the codepoint reaches the output here; the sink above ignores index and style.
            shaper.m_6411_(i, Style.f_131099_, c);
            i += Character.charCount(c);
        }
        shaper.flush();
        return out.toString();
    }

    /**
     * Wraps a formatted sequence so its codepoints are shaped while it is
     * visited; indices and styles pass through, and a tone is held back at
     * most one codepoint.
     */
    public static FormattedCharSequence shape(FormattedCharSequence text) {
        return sink -> {
            Shaper shaper = new Shaper(sink);
            boolean done = text.m_13731_(shaper);
            // flush runs first so a tone held at the end is still emitted. The result is false if
            // the sink stopped at any point.
            return shaper.flush() && done;
        };
    }

    private static final class Shaper implements FormattedCharSink {
        private final FormattedCharSink out;
        private int base;         // consonant of the current syllable
        private boolean capped;   // a mark already sits above the base
        /**
         * -1 means no tone is held; codepoints are never negative.
         */
        private int held = -1;    // deferred tone codepoint
        private int heldIndex;
        private Style heldStyle = Style.f_131099_;
        private boolean open = true;

        private Shaper(FormattedCharSink out) { this.out = out; }

        @Override
        public boolean m_6411_(int index, Style style, int c) {
            // A held tone goes out before the codepoint that follows it, which keeps the order.
            // base and capped still describe the tone's own syllable at this point. A following
            // sara am picks the lifted form.
            if (held >= 0) release(c == AM);
            // The sink may have stopped during the release just above.
            if (!open) return false;
            // A tone leaves base and capped as they are, so marks after it still attach to the
            // same consonant.
            if (tone(c)) {
                held = c;
                heldIndex = index;
                heldStyle = style;
                return true;
            }
            int shown = c;
            if (above(c)) {
                shown = tall(base) ? variant(LEFT, c) : c;
                capped = true;
            } else if (below(c)) {
                shown = deep(base) ? variant(LOW, c) : c;
            } else {
                // Anything that is not a mark starts a new syllable, sara am included. A
                // non-consonant sets base to 0, which is neither tall nor deep, so marks after it
                // stay plain.
                base = consonant(c) ? c : 0;
                capped = false;
            }
            open = out.m_6411_(index, style, shown);
            return open;
        }

        private void release(boolean beforeAm) {
            int c = held;
            held = -1;
            if (!open) return;
            int kind;
            // A mark already above wins over a following sara am.
            if (capped) {
                kind = tall(base) ? HIGH_LEFT : HIGH;
            } else if (beforeAm) {
                kind = tall(base) ? LIFT_LEFT : LIFT;
            } else {
                kind = tall(base) ? LEFT : 0;
            }
            open = out.m_6411_(heldIndex, heldStyle, variant(kind, c));
        }

        private boolean flush() {
            if (held >= 0) release(false);
            return open;
        }
    }

    private Thai() {}
}
