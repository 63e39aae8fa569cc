/*
 * Shows a page for picking one image and hands the chosen path to the `pick` consumer. Every route
 * ends in `done()`, which leaves the page and then passes the path on: a file dropped on the
 * window, the file chooser, the camera, or tapping a thumbnail. The grid shows the phone's own
 * photos, then the screenshots. `render` rebuilds the layout every frame and registers each
 * clickable area through `phone.hit` with its callback. Thumbnails are loaded through `thumbs`,
 * which is opened in `shown()` and closed in `hidden()`.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.Camera;
import com.valderio.phone.client.Gallery;
import com.valderio.phone.client.Photos;
import com.valderio.phone.client.Pictures;
import com.valderio.phone.client.skin.PhoneSkin;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Lets the player pick one image: from the camera, a file chooser, the phone's own photos, the
 * screenshots, or by dropping a file onto the window.
 */
public class PhotoPickerPage extends Page implements Drops {
    private final Consumer<Path> pick;
    private final List<Path> shots;
    /**
     * Not final, because `render` swaps in a new list whenever `Gallery.list()` returns a
     * different object.
     */
    private List<Path> mine;
    private final Thumbs thumbs = new Thumbs();
    private final Scroll scroll = new Scroll();
    /**
     * True while a file chooser is pending. It blocks a second chooser and switches the folder
     * chip's label to the waiting text.
     */
    private boolean choosing;

    public PhotoPickerPage(PhoneScreen phone, Consumer<Path> pick) {
        super(phone);
        this.pick = pick;
        this.shots = Photos.screenshots();
        this.mine = Gallery.list();
    }

    @Override
    public void dropped(Path image) {
        done(image);
    }

    private void done(Path image) {
        // The page is left before the consumer runs, so the consumer acts after the picker is
        // gone.
        phone.back();
        pick.accept(image);
    }

    private void choose() {
        if (choosing) return;
        choosing = true;
        // The chooser's future finishes outside the render loop, so its result is handed to the
        // client's executor. `choosing` is reset even when the chooser returns null. A late result
        // is dropped if the player has moved to another page.
        Photos.choose(tr("isaacphone.photos.choose").getString()).thenAccept(path -> Minecraft.m_91087_().execute(() -> {
            choosing = false;
            if (path == null || phone.page() != this) return;
            done(path);
        }));
    }

    private void camera() {
        Camera.open(phone, image -> {
            // The camera callback is ignored if this page is no longer on top, for example after
            // the player navigated away.
            if (phone.page() == this) done(image);
        });
    }

    @Override
    protected void shown() {
        thumbs.open();
    }

    @Override
    protected void hidden() {
        thumbs.close();
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float delta) {
        PhoneSkin skin = skin();
        // This is an identity check, not an equality check. A new list from `Gallery` replaces
        // `mine`, and an unchanged one costs nothing.
        if (Gallery.list() != mine) mine = Gallery.list();

        int y = header(g, tr("isaacphone.photos.title").getString(), true);

        int mid = x + w / 2;
        chip(g, x + 6, y + 2, mid - 2, Glyphs.CAMERA, tr("isaacphone.photos.camera"), this::camera);
        chip(g, mid + 2, y + 2, x + w - 6, Glyphs.FOLDER,
                tr(choosing ? "isaacphone.photos.waiting" : "isaacphone.photos.file"), this::choose);

        y = Ui.paragraph(g, tr("isaacphone.photos.drop"), x + 7, y + 24, w - 14, skin.faint()) + 2;

        int bottom = this.y + h;
        int gap = 3;
        // Three columns with two gaps and a 6 px margin on each side. For example, w = 120 gives
        // (120 - 12 - 6) / 3 = 34 px cells.
        int cell = (w - 12 - gap * 2) / 3;

        int off = scroll.at();
        phone.clip(g, x, y, x + w, bottom);
        // `cy` is the content cursor in screen space: it starts at the list top, moved up by the
        // scroll offset.
        int cy = y - off;

        if (!mine.isEmpty()) {
            Ui.text(g, tr("isaacphone.photos.mine"), x + 7, cy + 1, skin.dim());
            cy = grid(g, mine, cy + 12, cell, gap, y, bottom) + 6;
        }

        Ui.text(g, tr("isaacphone.photos.shots"), x + 7, cy + 1, skin.dim());
        cy += 12;
        if (shots.isEmpty()) {
            cy = Ui.paragraph(g, tr("isaacphone.photos.none"), x + 7, cy + 2, w - 14, skin.faint());
        } else {
            cy = grid(g, shots, cy, cell, gap, y, bottom);
        }

        phone.unclip(g);
        // Adding off back undoes the scroll offset, so content is the full unscrolled height plus
        // 4 px padding.
        scroll.content = cy + off - y + 4;
        scroll.view = bottom - y;
        scroll.bar(g, skin, x + w - 3, y, bottom - y);
    }

    private void chip(GuiGraphics g, int x0, int y0, int x1, Glyph glyph, Component label, Runnable run) {
        PhoneSkin skin = skin();
        boolean hover = phone.hit(x0, y0, x1, y0 + 18, run);
        skin.panel(g, x0, y0, x1, y0 + 18, 8F, hover);

        String text = Ui.clip(label.getString(), x1 - x0 - 18);
        int tw = font.m_92895_(text);
        int left = (x0 + x1) / 2 - (tw + 11) / 2;
        glyph.center(g, left + 4, y0 + 9, 8F, skin.accent());
        Ui.text(g, text, left + 11, y0 + 5, skin.text());
    }

    private int grid(GuiGraphics g, List<Path> paths, int y0, int cell, int gap, int clipTop, int clipBottom) {
        PhoneSkin skin = skin();
        for (int i = 0; i < paths.size(); i++) {
            int col = i % 3;
            int x0 = x + 6 + col * (cell + gap);
            int y1 = y0 + (i / 3) * (cell + gap);
            // Cells fully outside the clip are not drawn and get no hit area. The returned height
            // still counts them.
            if (y1 + cell < clipTop || y1 > clipBottom) continue;

            Path path = paths.get(i);
            Pictures.Slot slot = thumbs.get(path);
            boolean hover = phone.hit(x0, y1, x0 + cell, y1 + cell, () -> done(path));

            skin.picture(g, x0, y1, x0 + cell, y1 + cell, slot);
            if (hover) skin.tile(g, x0, y1, x0 + cell, y1 + cell, false, true);
        }
        // Rounds up to whole rows: 7 paths give (7 + 2) / 3 = 3 rows, and an empty list gives 0.
        int rows = (paths.size() + 2) / 3;
        return y0 + rows * (cell + gap);
    }

    @Override
    protected boolean scrolled(double mx, double my, double amount) {
        scroll.wheel(amount);
        return true;
    }
}
