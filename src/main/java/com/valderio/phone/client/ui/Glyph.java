package com.valderio.phone.client.ui;

import com.valderio.phone.client.Ink;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** A small glyph built from rows of '#', drawn as pixel runs in any color, or as the skin's
 * vector icon when the skin has one for its icon id. */
public final class Glyph {
    final int w, h;
    /**
     * Each row is stored as runs of consecutive '#'; other characters are gaps.
     */
    private final int[] runs; // x,y,len ×N, flattened
    private final int icon;

    public Glyph(String... rows) { this(-1, rows); }

    Glyph(int icon, String... rows) {
        this.icon = icon;
        this.h = rows.length;
        // Width comes from the first row, so rows must be equal in length and at least one must be
        // given.
        this.w = rows[0].length();
        List<Integer> list = new ArrayList<>();
        for (int y = 0; y < h; y++) {
            String row = rows[y];
            int x = 0;
            while (x < row.length()) {
                if (row.charAt(x) != '#') { x++; continue; }
                int start = x;
                while (x < row.length() && row.charAt(x) == '#') x++;
                list.add(start);
                list.add(y);
                list.add(x - start);
            }
        }
        this.runs = list.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Vector ink only when the skin has this icon. */
    private boolean vector() { return icon >= 0 && Ink.ICONS.has(icon); }

    /** Drawn width, so callers can center it. Vector icons are square. */
    public float width(float size) { return vector() ? size : size * w / h; }

    /** Top-left at (x, y), {@code size} pixels tall. */
    public void draw(GuiGraphics g, float x, float y, float size, int color) {
        if (vector()) {
            Ink.ICONS.square(g, icon, x, y, size, color);
            return;
        }
        // Cancel the GUI scale and work in screen pixels, so every run is rounded to whole
        // pixels instead of landing on fractional ones.
        int k = Ui.scale();
        // Screen pixels per glyph cell; size 7 on a 7-row glyph at scale 3 gives 3.
        float px = size * k / h;
        float ox = x * k, oy = y * k;
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(1 / (float) k, 1 / (float) k, 1);
        g.m_286007_(() -> {
        for (int i = 0; i < runs.length; i += 3) {
            // Each edge is rounded on its own, so neighbouring runs meet without gaps or overlaps.
            int x0 = Math.round(ox + runs[i] * px);
            int x1 = Math.round(ox + (runs[i] + runs[i + 2]) * px);
            int y0 = Math.round(oy + runs[i + 1] * px);
            int y1 = Math.round(oy + (runs[i + 1] + 1) * px);
            // At least one screen pixel per run, even when a cell shrinks below one pixel.
            g.m_280509_(x0, y0, Math.max(x1, x0 + 1), Math.max(y1, y0 + 1), color);
        }
        });
        g.m_280168_().m_85849_();
    }

    public void center(GuiGraphics g, float cx, float cy, float size, int color) {
        // Converts the center to the top-left that draw expects.
        draw(g, cx - width(size) / 2, cy - size / 2, size, color);
    }
}
