/*
 * Holds the list of selectable wallpapers and the per-pixel colour functions behind them. Each
 * painter takes a pixel position and the panel size, starts from a three-stop vertical ramp (or,
 * for violet, a tilted two-segment gradient), then layers colour glows through Backdrop.glow.
 * Nether and end also use a hashed grid to scatter fixed specks. get resolves a saved id to an
 * entry, and the first list entry is the fallback.
 */
package com.valderio.phone.client.skin;

import com.valderio.phone.client.ui.Backdrop;
import com.valderio.phone.client.ui.Ui;

import java.util.List;

/**
 * The selectable wallpapers, drawn procedurally per pixel.
 */
public final class Wallpapers {

    /** A drawable wallpaper, sampled per pixel. */
    public record Wallpaper(String id, Backdrop.Painter painter) {}

    /**
     * The order matters: get falls back to index 0, so violet is the default for unknown ids.
     */
    public static final List<Wallpaper> ALL = List.of(
            new Wallpaper("violet", Wallpapers::violet),
            new Wallpaper("aurora", Wallpapers::aurora),
            new Wallpaper("dusk", Wallpapers::dusk),
            new Wallpaper("ocean", Wallpapers::ocean),
            new Wallpaper("meadow", Wallpapers::meadow),
            new Wallpaper("nether", Wallpapers::nether),
            new Wallpaper("end", Wallpapers::end),
            new Wallpaper("graphite", Wallpapers::graphite));

    /** The wallpaper saved under {@code id}, or the default if it no longer exists. */
    public static Wallpaper get(String id) {
        // A linear scan with equals on each entry's id; a null id matches nothing and falls
        // through to the default.
        for (Wallpaper wallpaper : ALL) if (wallpaper.id().equals(id)) return wallpaper;
        return ALL.get(0);
    }

    /** A vertical three-stop ramp at proportion {@code split}. */
    private static int vertical(float y, int h, int top, int middle, int bottom, float split) {
        // split must lie strictly between 0 and 1, or one branch divides by zero; e.g. split 0.5
        // and y = h/4 gives v = 0.25 and a fraction of 0.5 between top and middle.
        float v = y / h;
        return v < split ? Ui.mix(top, middle, v / split) : Ui.mix(middle, bottom, (v - split) / (1 - split));
    }

    /** A scatter of stars, stable per pixel rather than random per frame. */
    private static boolean speck(float x, float y, int w, int rarity) {
        // Both axes divide by the width, so the cells are square: 220 columns across the panel and
        // as many rows as fit. With w = 200 and x = 100, ix = 110.
        int ix = (int) (x / w * 220);
        int iy = (int) (y / w * 220);
        // Mixes the cell coordinates into a hash, so the same cell gives the same answer every
        // frame.
        int hash = ix * 73856093 ^ iy * 19349663;
        hash ^= hash >>> 13;
        hash *= 0x5bd1e995;
        hash ^= hash >>> 15;
        // The mask works as a one-in-rarity test only when rarity is a power of two; 512 keeps
        // hashes whose low nine bits are zero, roughly one cell in 512.
        return (hash & (rarity - 1)) == 0;
    }

    static int violet(float x, float y, int w, int h) {
        // Diagonal gradient: position projected onto a tilted axis.
        float sin = 0.4226f, cos = 0.9063f;
        // The denominator is the axis's full extent, so t is 0 at the top-left corner, 0.5 at the
        // centre and 1 at the bottom-right.
        float t = ((x - w / 2f) * sin + (y - h / 2f) * cos) / (w * sin + h * cos) + 0.5f;
        // The two segments meet at t = 0.4, and each is rescaled to its own 0 to 1 fraction.
        int base = t < 0.4f
                ? Ui.mix(0xFF172F59, 0xFF353168, t / 0.4f)
                : Ui.mix(0xFF353168, 0xFF633477, (t - 0.4f) / 0.6f);
        base = Backdrop.glow(base, x, y, w * 1.05f, h * 0.28f, w * 0.85f, 0xFF8BA6FF, 0.14f);
        return Backdrop.glow(base, x, y, w * 0.9f, h * 0.7f, w * 0.7f, 0xFFBD78F8, 0.08f);
    }

    static int aurora(float x, float y, int w, int h) {
        int base = vertical(y, h, 0xFF101638, 0xFF0B0E25, 0xFF1C0D2F, 0.55f);
        base = Backdrop.glow(base, x, y, w * 0.15f, h * 0.18f, w * 0.9f, 0xFF4F6BFF, 0.55f);
        base = Backdrop.glow(base, x, y, w * 1.0f, h * 0.52f, w * 0.8f, 0xFFB44CFF, 0.42f);
        base = Backdrop.glow(base, x, y, w * 0.15f, h * 0.98f, w * 0.75f, 0xFF19C9C0, 0.30f);
        return Backdrop.glow(base, x, y, w * 0.78f, 0f, w * 0.50f, 0xFFFF4F9A, 0.20f);
    }

    static int dusk(float x, float y, int w, int h) {
        int base = vertical(y, h, 0xFF1A1438, 0xFF5A1F52, 0xFF2A0F1E, 0.6f);
        base = Backdrop.glow(base, x, y, w * 0.5f, h * 0.66f, w * 0.75f, 0xFFFF8A4C, 0.62f);
        base = Backdrop.glow(base, x, y, w * 0.5f, h * 0.66f, w * 0.28f, 0xFFFFD27A, 0.50f);
        base = Backdrop.glow(base, x, y, 0f, h * 0.35f, w * 0.70f, 0xFFE0457B, 0.30f);
        return Backdrop.glow(base, x, y, w * 1.0f, h * 0.12f, w * 0.60f, 0xFF6B5BFF, 0.22f);
    }

    static int ocean(float x, float y, int w, int h) {
        int base = vertical(y, h, 0xFF06283F, 0xFF041A2C, 0xFF020C16, 0.5f);
        base = Backdrop.glow(base, x, y, w * 0.85f, h * 0.06f, w * 0.95f, 0xFF1FC2D0, 0.50f);
        base = Backdrop.glow(base, x, y, w * 0.10f, h * 0.78f, w * 0.80f, 0xFF2F5BFF, 0.36f);
        return Backdrop.glow(base, x, y, w * 0.55f, h * 0.45f, w * 0.35f, 0xFF7FF0E0, 0.12f);
    }

    static int meadow(float x, float y, int w, int h) {
        int base = vertical(y, h, 0xFF163A22, 0xFF0F2617, 0xFF08140C, 0.5f);
        base = Backdrop.glow(base, x, y, w * 0.20f, h * 0.20f, w * 0.85f, 0xFF7CD957, 0.36f);
        base = Backdrop.glow(base, x, y, w * 0.95f, h * 0.75f, w * 0.70f, 0xFFE8D25A, 0.24f);
        return Backdrop.glow(base, x, y, w * 0.55f, h * 0.50f, w * 0.50f, 0xFF2FC7A0, 0.18f);
    }

    static int nether(float x, float y, int w, int h) {
        int base = vertical(y, h, 0xFF2C0808, 0xFF1A0505, 0xFF0C0202, 0.5f);
        base = Backdrop.glow(base, x, y, w * 0.30f, h * 1.02f, w * 0.95f, 0xFFFF5A1F, 0.62f);
        base = Backdrop.glow(base, x, y, w * 0.95f, h * 0.18f, w * 0.60f, 0xFFFF2E4D, 0.30f);
        // Specks appear only below 35% of the height, and each one is pulled three quarters of the
        // way toward the orange.
        if (y > h * 0.35f && speck(x, y, w, 512)) base = Ui.mix(base, 0xFFFFB25A, 0.75f);
        return base;
    }

    static int end(float x, float y, int w, int h) {
        int base = vertical(y, h, 0xFF140B28, 0xFF0B0619, 0xFF05030C, 0.5f);
        base = Backdrop.glow(base, x, y, w * 0.50f, h * 0.30f, w * 0.80f, 0xFF8E5CF7, 0.45f);
        base = Backdrop.glow(base, x, y, w * 0.15f, h * 0.98f, w * 0.70f, 0xFFE9E3A6, 0.16f);
        // Stars cover the upper 80% of the height and are rarer than nether specks (one in about
        // 1024 cells).
        if (y < h * 0.80f && speck(x, y, w, 1024)) base = Ui.mix(base, 0xFFFFFFFF, 0.7f);
        return base;
    }

    static int graphite(float x, float y, int w, int h) {
        int base = vertical(y, h, 0xFF2A2C34, 0xFF17181D, 0xFF0B0C0F, 0.5f);
        base = Backdrop.glow(base, x, y, w * 0.85f, 0f, w * 0.80f, 0xFF5B6B8F, 0.32f);
        return Backdrop.glow(base, x, y, 0f, h * 1.0f, w * 0.70f, 0xFF3A3F4F, 0.25f);
    }

    /**
     * Holds only static members, so it cannot be constructed.
     */
    private Wallpapers() {}
}
