/*
 * Lays out every wallpaper in a three-column grid whose cell height follows the skin's aspect
 * ratio, scrolled under the page header. Clicking a cell stores its id in the client config and
 * saves it at once; the cell matching the stored id is highlighted with a check mark and
 * accent-coloured label.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.ClientConfig;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.client.skin.Wallpapers;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** Grid of wallpapers; clicking one makes it the phone's wallpaper. */
public class WallpaperPage extends Page {
    private final Scroll scroll = new Scroll();

    public WallpaperPage(final PhoneScreen phone) {
        super(phone);
    }

    @Override
    protected void render(final GuiGraphics g, final int mx, final int my, final float partialTick) {
        final PhoneSkin skin = skin();
        final int top = this.header(g, this.tr("isaacphone.wallpaper.title").getString(), true);
        final List<Wallpapers.Wallpaper> all = Wallpapers.ALL;
        final int gap = 8;
        // Width left after an 8-pixel margin on each side and two gaps, split into three columns;
        // for example, w = 136 gives (136 - 16 - 16) / 3 = 34.
        final int cell = (this.w - 16 - gap * 2) / 3;
        final int tall = Math.round(cell / skin.aspect());
        final int rowH = tall + 16;
        // Rounds up so a partial last row still counts; 7 wallpapers give 3 rows.
        final int rows = (all.size() + 2) / 3;
        final int bottom = this.y + this.h;
        // Sizes are updated every frame before the offset is read, so scrolling follows the
        // current layout.
        this.scroll.content = rows * rowH + 8;
        this.scroll.view = bottom - top;
        final int off = this.scroll.at();
        final String chosen = Wallpapers.get(ClientConfig.WALLPAPER.get()).id();
        this.phone.clip(g, this.x, top, this.x + this.w, bottom);
        for (int i = 0; i < all.size(); i++) {
            final Wallpapers.Wallpaper wall = all.get(i);
            final int cx = this.x + 8 + (i % 3) * (cell + gap);
            final int cy = top + 6 + (i / 3) * rowH - off;
            // Skips cells entirely outside the visible band, so they neither draw nor register a
            // click area.
            if (cy + rowH < top || cy > bottom) {
                continue;
            }
            final boolean selected = wall.id().equals(chosen);
            // The click area extends 2 pixels around the preview and covers the label below it.
            final boolean hot = this.phone.hit(cx - 2, cy - 2, cx + cell + 2, cy + tall + 14, () -> {
                ClientConfig.WALLPAPER.set(wall.id());
                ClientConfig.SPEC.save();
            });
            skin.wallpaperPreview(g, wall, cx, cy, cell, tall);
            skin.tile(g, cx, cy, cx + cell, cy + tall, selected, hot);
            if (selected) {
                skin.check(g, cx + cell - 7, cy + tall - 7, true, false);
            }
            this.fit(g, this.tr("isaacphone.wallpaper." + wall.id()), cx + cell / 2f, cy + tall + 4, cell + 4,
                    selected ? skin.accent() : skin.dim(), false);
        }
        this.phone.unclip(g);
        this.scroll.bar(g, skin, this.x + this.w - 3, top, bottom - top);
    }

    @Override
    protected boolean scrolled(final double mx, final double my, final double delta) {
        this.scroll.wheel(delta);
        // Always consumes the wheel event.
        return true;
    }
}
