package com.valderio.phone.client.ui;

import com.valderio.phone.IsaacPhone;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * A screen's backdrop, baked once into a texture with a little noise in it.
 *
 * <p>A skin hands this its backgrounds as functions: every pixel's colour from
 * where it sits, the bitmap cut to a rounded rectangle, and baked once per size.
 * The least recently used bakes are released once the cache grows too large.
 */
public final class Backdrop {

    /** Most backdrops kept baked at once. */
    private static final int KEEP = 24;
    /**
     * Access order: get() moves an entry to the end, so iteration starts at the least recently
     * used, which trim relies on.
     */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<>(16, 0.75f, true);

    /** Colour of the pixel centred at (x, y) in a w by h bitmap. */
    public interface Painter {
        int color(float x, float y, int w, int h);
    }

    private record Entry(ResourceLocation texture, int w, int h, int radius) {}

    /**
     * Draws the baked backdrop for {@code key} (baking it first when the screen
     * is new or has been resized), its corners already rounded off.
     */
    public static void draw(final GuiGraphics g, final String key, final int x, final int y,
                            final int w, final int h, final float radius, final Painter painter) {
        // Baked in screen pixels, not GUI units: a 100 by 50 area at scale 3 with radius 4 bakes
        // 300 by 150 with radius 12.
        final int scale = Ui.scale();
        final int pw = Math.max(1, w * scale);
        final int ph = Math.max(1, h * scale);
        final int pr = Math.round(radius * scale);

        Entry entry = CACHE.get(key);
        // A GUI scale change alters pw, ph or pr and forces a rebake under the same key.
        if (entry == null || entry.w != pw || entry.h != ph || entry.radius != pr) {
            // Release the stale bake before replacing it.
            if (entry != null) Minecraft.m_91087_().m_91097_().m_118513_(entry.texture);
            entry = bake(key, pw, ph, pr, painter);
            CACHE.put(key, entry);
            trim();
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The whole pw by ph texture is drawn into the w by h GUI area, giving one texel per
        // screen pixel.
        g.m_280411_(entry.texture, x, y, w, h, 0.0F, 0.0F, pw, ph, pw, ph);
        RenderSystem.disableBlend();
    }

    /** Whether {@code (px,py)} sits outside the rounded rectangle. */
    private static boolean outside(final int px, final int py, final int w, final int h,
                                   final int r) {
        if (r <= 0) return false;
        // cx and cy are the centre of the corner circle; -1 means the pixel lies in the straight
        // middle band on that axis.
        final int cx = px < r ? r : px >= w - r ? w - r : -1;
        final int cy = py < r ? r : py >= h - r ? h - r : -1;
        if (cx < 0 || cy < 0) return false; // not within a corner square
        final float dx = px + 0.5f - cx;
        final float dy = py + 0.5f - cy;
        // The pixel's centre is tested. With r = 4, pixel (0,0) sits at distance² 24.5 > 16, so it
        // is cut away.
        return dx * dx + dy * dy > r * r;
    }

    private static Entry bake(final String key, final int w, final int h, final int radius,
                              final Painter painter) {
        final NativeImage image = new NativeImage(w, h, false);
        // Seeded by the key, so a rebake keeps the same grain.
        final Random grain = new Random(key.hashCode());
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                if (outside(px, py, w, h, radius)) {
                    // Pixels outside the rounded rectangle are left fully transparent.
                    image.m_84988_(px, py, 0);
                    continue;
                }
                final int color = painter.color(px + 0.5f, py + 0.5f, w, h);
                // One offset of -1, 0 or +1 is applied to all three channels, so the grain shifts
                // brightness, not hue.
                final int d = grain.nextInt(3) - 1;
                final int r = clamp(((color >> 16) & 0xFF) + d);
                final int gr = clamp(((color >> 8) & 0xFF) + d);
                final int b = clamp((color & 0xFF) + d);
                // The painter's 0xRRGGBB is repacked with red in the low byte and blue in bits 16
                // to 23, alpha opaque.
                image.m_84988_(px, py, 0xFF000000 | (b << 16) | (gr << 8) | r);
            }
        }
        // The key is lowercased and anything outside a-z, 0-9 and underscore becomes an underscore
        // to form a valid resource path.
        final ResourceLocation location = IsaacPhone.id("backdrop/"
            + key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_"));
        Minecraft.m_91087_().m_91097_()
            .m_118495_(location, new DynamicTexture(image));
        return new Entry(location, w, h, radius);
    }

    private static void trim() {
        final Iterator<Map.Entry<String, Entry>> it = CACHE.entrySet().iterator();
        // Evicts from the least recently used end, releasing each texture, until at most KEEP
        // remain.
        while (CACHE.size() > KEEP && it.hasNext()) {
            final Map.Entry<String, Entry> oldest = it.next();
            Minecraft.m_91087_().m_91097_().m_118513_(oldest.getValue().texture);
            it.remove();
        }
    }

    private static int clamp(final int value) { return Math.max(0, Math.min(255, value)); }

    // ==== Light ==============================================================

    /**
     * A Gaussian glow of {@code color} at {@code (cx,cy)} falling off toward
     * {@code radius}.
     */
    public static int glow(final int base, final float x, final float y, final float cx,
                           final float cy, final float radius, final int color,
                           final float strength) {
        final float dx = x - cx;
        final float dy = y - cy;
        // Equals strength at the centre; at one radius away the weight is e^-2.2, about 0.11 of
        // it.
        final float t = (float) Math.exp(-(dx * dx + dy * dy) / (radius * radius) * 2.2f)
            * strength;
        return screen(base, color, t);
    }

    /** Screen-blends {@code color} over {@code base} at weight {@code t}. */
    public static int screen(final int base, final int color, final float t) {
        int out = 0xFF000000;
        // Shifts 0, 8 and 16 cover the three colour channels; alpha is always forced opaque.
        for (int shift = 0; shift <= 16; shift += 8) {
            final float a = ((base >> shift) & 0xFF) / 255f;
            // The weight is clamped to 0..1 before scaling the colour.
            final float b = (((color >> shift) & 0xFF) / 255f) * Math.max(0f, Math.min(1f, t));
            // The screen blend never darkens: base 0.5 with colour 0.5 gives 0.75.
            out |= Math.round((1f - (1f - a) * (1f - b)) * 255f) << shift;
        }
        return out;
    }

    private Backdrop() {}
}
