/*
 * Shows a three-column thumbnail grid of either the camera photos or the screenshots, switched by
 * a two-part control under the header. `reload()` fills `list` for the current tab and runs on
 * every show and every tab change. `render` lays out the grid each frame, skips cells outside the
 * clip, and pushes a `PhotoPage` for the tapped index. When the list is empty, an empty state is
 * drawn instead; on the camera tab it has a button that opens the camera.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.Camera;
import com.valderio.phone.client.Gallery;
import com.valderio.phone.client.Photos;
import com.valderio.phone.client.Pictures;
import com.valderio.phone.client.skin.PhoneSkin;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The gallery: either the photos taken with the phone's camera or the screenshots, chosen by tab. */
public class PhotosPage extends Page {
    private static final int CAMERA = 0;
    private static final int SHOTS = 1;

    private final Thumbs thumbs = new Thumbs();
    private final Scroll scroll = new Scroll();
    private int tab;
    /**
     * Empty until the first `shown()` call reloads it.
     */
    private List<Path> list = List.of();

    public PhotosPage(PhoneScreen phone) {
        super(phone);
    }

    @Override
    protected void shown() {
        thumbs.open();
        reload();
    }

    @Override
    protected void hidden() {
        thumbs.close();
    }

    private void reload() {
        // `Gallery.forget()` runs before every read, whichever tab is active.
        Gallery.forget();
        list = tab == CAMERA ? Gallery.list() : Photos.screenshots();
    }

    private void tab(int to) {
        // Tapping the tab that is already selected keeps the scroll position and does not reload.
        if (tab == to) return;
        tab = to;
        // The other list has a different length, so the old offset would not fit it.
        scroll.top();
        reload();
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float delta) {
        PhoneSkin skin = skin();
        // Only the camera tab follows gallery changes between frames. The screenshot list is read
        // only in `reload()`.
        if (tab == CAMERA && Gallery.list() != list) list = Gallery.list();

        int y = header(g, tr("isaacphone.gallery.title").getString(), true);
        action(g, Glyphs.CAMERA, 11F, () -> Camera.open(phone, null));

        y += 1;
        segments(g, y);

        int grid = y + 20;
        int bottom = this.y + h;

        if (list.isEmpty()) {
            // The early return skips the scroll and clip setup, so `scroll` keeps its last content
            // and view sizes.
            nothing(g, grid, bottom);
            return;
        }

        int gap = 2;
        // Three columns with two 2 px gaps and a 4 px margin on each side. For example, w = 120
        // gives (120 - 8 - 4) / 3 = 36 px cells.
        int cell = (w - 8 - gap * 2) / 3;
        int rows = (list.size() + 2) / 3;
        // The extra 16 px leaves room for the count line drawn under the last row.
        scroll.content = rows * (cell + gap) + 16;
        scroll.view = bottom - grid;

        int off = scroll.at();
        phone.clip(g, x, grid, x + w, bottom);

        for (int i = 0; i < list.size(); i++) {
            int col = i % 3;
            int x0 = x + 4 + col * (cell + gap);
            int y0 = grid + (i / 3) * (cell + gap) - off;
            if (y0 + cell < grid || y0 > bottom) continue;

            Path path = list.get(i);
            Pictures.Slot slot = thumbs.get(path);
            // The lambda needs an effectively final copy of `i`. `PhotoPage` receives the whole
            // list plus this position.
            int index = i;
            boolean hover = phone.hit(x0, y0, x0 + cell, y0 + cell, () -> phone.push(new PhotoPage(phone, list, index)));

            skin.picture(g, x0, y0, x0 + cell, y0 + cell, slot);
            if (hover) skin.tile(g, x0, y0, x0 + cell, y0 + cell, false, true);
        }

        // The count line sits 4 px below the grid and scrolls with it.
        int ey = grid + rows * (cell + gap) - off + 4;
        Component part = tr(tab == CAMERA ? "isaacphone.gallery.count" : "isaacphone.gallery.shot_count", list.size());
        Ui.center(g, part, x + w / 2, ey, skin.dim());

        phone.unclip(g);
        scroll.bar(g, skin, x + w - 3, grid, bottom - grid);
    }

    /** The Camera | Shots switch. */
    private void segments(GuiGraphics g, int y) {
        PhoneSkin skin = skin();
        int x0 = x + 6;
        int x1 = x + w - 6;
        int mid = (x0 + x1) / 2;

        // The translucent track spans both halves. The accent pill drawn next covers only the
        // selected half.
        Ui.round(g, x0, y, x1, y + 15, 7.5F, 0x1fffffff);

        int left = tab == CAMERA ? x0 + 1 : mid;
        int right = tab == CAMERA ? mid : x1 - 1;
        Ui.round(g, left, y + 1, right, y + 14, 6.5F, skin.accent());

        boolean onCamera = phone.hit(x0, y, mid, y + 15, () -> tab(CAMERA));
        boolean onShots = phone.hit(mid, y, x1, y + 15, () -> tab(SHOTS));
        // The selected label is white on the pill. An unselected label uses the text colour when
        // hovered and the dim colour otherwise.
        fit(g, tr("isaacphone.gallery.camera"), (x0 + mid) / 2f, y + 4, mid - x0 - 6, tab == CAMERA ? 0xffffffff : (onCamera ? skin.text() : skin.dim()), false);
        fit(g, tr("isaacphone.gallery.shots"), (mid + x1) / 2f, y + 4, x1 - mid - 6, tab == SHOTS ? 0xffffffff : (onShots ? skin.text() : skin.dim()), false);
    }

    private void nothing(GuiGraphics g, int top, int bottom) {
        PhoneSkin skin = skin();
        // Places the glyph 16 px above the middle of the free area, so the glyph, message and
        // button together sit roughly centred.
        int cy = (top + bottom) / 2 - 16;

        skin.empty(g, tab == CAMERA ? Glyphs.CAMERA : Glyphs.PHOTO, x + w / 2f, cy);
        Component msg = tr(tab == CAMERA ? "isaacphone.gallery.empty" : "isaacphone.photos.none");
        int after = Ui.centered(g, msg, x + w / 2, cy + 22, w - 24, skin.dim());
        // Only the camera tab gets the open-camera button; the screenshot tab shows just the
        // message.
        if (tab != CAMERA) return;

        Component label = tr("isaacphone.gallery.open_camera");
        // The 26 px extra covers the glyph column (the label starts 19 px in) plus right padding.
        int bw = font.m_92852_(label) + 26;
        int bx = x + (w - bw) / 2;
        int by = after + 6;
        boolean hover = phone.hit(bx, by, bx + bw, by + 18, () -> Camera.open(phone, null));
        skin.chip(g, bx, by, bx + bw, by + 18, false, hover);
        Glyphs.CAMERA.center(g, bx + 11, by + 9, 9F, skin.accent());
        Ui.text(g, label, bx + 19, by + 5, skin.accent());
    }

    @Override
    protected boolean scrolled(double mx, double my, double amount) {
        scroll.wheel(amount);
        return true;
    }
}
