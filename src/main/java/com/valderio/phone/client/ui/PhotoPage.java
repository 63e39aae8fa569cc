/*
 * Shows one photo at full size inside the phone and offers actions on it. A local file is read and
 * scaled off the render thread by load, then registered as the FULL texture on the client thread
 * by loaded. A shared image is drawn straight from Pictures.image instead. The token counter ties
 * each asynchronous load to the moment it started, so hidden, step and delete can drop a pending
 * result by bumping it. render lays out the title, the fitted picture, the side strips for
 * stepping and the action bar that actions and tool build.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.client.BirdClient;
import com.valderio.phone.client.ChatPhotos;
import com.valderio.phone.client.Gallery;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.Photos;
import com.valderio.phone.client.Pictures;
import com.valderio.phone.client.skin.PhoneSkin;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Look at a photo large, and act on it: step through the list, send, post,
 * set as profile photo, delete. Opens onto a local file or onto an image
 * already shared in a chat ({@link #remote}), where there is nothing to
 * delete and saving to the local roll is the only action.
 */
public class PhotoPage extends Page {
    /**
     * One texture location serves every local photo, so the previous texture must be released
     * before another is registered here.
     */
    private static final ResourceLocation FULL = IsaacPhone.id("viewer/full");

    /**
     * Not final: delete replaces it with a fresh Gallery.list().
     */
    private List<Path> list;
    private int index;
    /**
     * Decides whether a delete button and a fourth action cell appear. Only the first path is
     * checked, and an empty list gives false.
     */
    private final boolean mine;

    /** The shared image to show in place of a local file; 0 for a local one. */
    private final int image;
    /**
     * Sender name and timestamp for a shared image's title. A local photo has an empty name and a
     * time of 0.
     */
    private final String who;
    private final long time;

    /**
     * True only while FULL holds a registered texture whose pixel size is in tw and th.
     */
    private boolean ready;
    private int tw, th;
    /**
     * Generation counter. Each load captures it, and a result arriving after it has changed is
     * discarded.
     */
    private int token;

    /**
     * Set by the first delete tap so that only a second tap deletes. Stepping to another photo
     * clears it.
     */
    private boolean armed;

    public PhotoPage(PhoneScreen phone, List<Path> list, int index) {
        super(phone);
        this.list = list;
        this.index = index;
        this.mine = !list.isEmpty() && list.get(0).startsWith(Gallery.dir());
        this.image = 0;
        this.who = "";
        this.time = 0;
    }

    /**
     * The list stays empty, so path() is null, load does nothing and the picture comes from
     * Pictures.image.
     */
    private PhotoPage(PhoneScreen phone, int image, String who, long time) {
        super(phone);
        this.list = List.of();
        this.mine = false;
        this.image = image;
        this.who = who;
        this.time = time;
    }

    /** Open a shared image by its id. */
    public static PhotoPage remote(PhoneScreen phone, int image, String who, long time) {
        return new PhotoPage(phone, image, who, time);
    }

    @Override
    protected boolean dark() {
        return true;
    }

    @Override
    protected void paint(GuiGraphics g, int x0, int y0, int w0, int h0) {
        g.m_280509_(x0, y0, x0 + w0, y0 + h0, 0xFF000000);
    }

    @Override
    protected void shown() {
        load();
    }

    @Override
    protected void hidden() {
        // Bumping first makes any load still in flight close its image when it arrives.
        token++;
        // FULL is released only if a texture was actually registered.
        if (ready) Minecraft.m_91087_().m_91097_().m_118513_(FULL);
        ready = false;
    }

    private @Nullable Path path() {
        // Null when the list is empty or the index lies outside it.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    private void load() {
        Path path = path();
        if (path == null) return;
        int mark = ++token;
        // Reading and scaling run on Util's executor. The result is handed back through
        // Minecraft.execute, so the texture is registered on the client thread.
        CompletableFuture.supplyAsync(() -> {
            BufferedImage full = Photos.read(path, 640);
            // A failed read yields null, which loaded ignores.
            return full == null ? null : Photos.toNative(Photos.fit(full, 640));
        }, Util.m_183991_()).thenAccept(made ->
                Minecraft.m_91087_().execute(() -> loaded(made, mark)));
    }

    private void loaded(@Nullable NativeImage made, int mark) {
        if (made == null) return;
        // A stale result is closed so its native memory is freed rather than leaked.
        if (mark != token) {
            made.close();
            return;
        }
        DynamicTexture texture = new DynamicTexture(made);
        texture.m_117960_(true, false);
        Minecraft.m_91087_().m_91097_().m_118495_(FULL, texture);
        // The size is kept so render can keep the aspect ratio.
        tw = made.m_84982_();
        th = made.m_85084_();
        ready = true;
    }

    private void step(int by) {
        if (list.size() < 2) return;
        // floorMod wraps both ways: with 5 photos, stepping -1 from index 0 gives 4.
        int next = Math.floorMod(index + by, list.size());
        if (next == index) return;
        index = next;
        armed = false;
        // Releases the old texture and invalidates any pending load before the new one starts.
        hidden();
        load();
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        boolean back = phone.hit(x, y, x + 24, y + 20, phone::back);
        skin.back(g, x + 7, y + 5, back);

        Path path = path();
        // A shared image uses its own time, a local one Gallery.taken. A value of 0 leaves the
        // title empty.
        long when = image > 0 ? time : path == null ? 0 : Gallery.taken(path);
        // When Ui.brief and Ui.clock agree, only the clock is shown. Otherwise the date and clock
        // are shown together.
        String title = when == 0 ? "" : Ui.brief(when).equals(Ui.clock(when))
                ? Ui.clock(when) : Ui.when(when).getString() + " " + Ui.clock(when);
        if (image > 0 && !who.isEmpty()) title = who + " · " + title;
        fit(g, Ui.bold(title), x + w / 2f, y + 6, w - 60, 0xFFFFFFFF, false);
        if (list.size() > 1) {
            Ui.right(g, Component.m_237113_((index + 1) + "/" + list.size()), x + w - 7, y + 6, 0x99FFFFFF);
        }

        int top = y + 22;
        int bottom = y + h - 36;
        // A shared image is drawn without waiting for ready. A local one shows the loading text
        // until loaded has run.
        Pictures.Slot slot = image > 0 ? Pictures.image(image)
                : ready ? new Pictures.Slot(FULL, tw, th) : null;
        if (slot != null) {
            float mw = w - 4;
            float mh = bottom - top;
            // Fits inside the area. For 640x480 with mw 200 and mh 100, ih would be 150, so it
            // becomes 100 and iw becomes 133. Math.max guards a zero height.
            float ratio = slot.width() / (float) Math.max(1, slot.height());
            float iw = mw;
            float ih = mw / ratio;
            if (ih > mh) {
                ih = mh;
                iw = mh * ratio;
            }
            float cx = x + w / 2f;
            float cy = (top + bottom) / 2f;
            Ui.picture(g, slot, cx - iw / 2, cy - ih / 2, cx + iw / 2, cy + ih / 2, 3);
        } else {
            Ui.center(g, tr("isaacphone.bird.loading"), x + w / 2, (top + bottom) / 2 - 4, 0x99FFFFFF);
        }

        if (list.size() > 1) {
            // The 22-pixel side strips are tap targets. Each arrow is drawn only while phone.hit
            // reports its strip as hot.
            boolean prev = phone.hit(x, top, x + 22, bottom, () -> step(-1));
            boolean next = phone.hit(x + w - 22, top, x + w, bottom, () -> step(1));
            if (prev) Glyphs.BACK.center(g, x + 9, (top + bottom) / 2f, 9, 0xCCFFFFFF);
            if (next) Glyphs.NEXT.center(g, x + w - 9, (top + bottom) / 2f, 9, 0xCCFFFFFF);
        }

        actions(g, path);
    }

    private void actions(GuiGraphics g, @Nullable Path path) {
        int top = y + h - 32;
        // The bar starts 3 pixels above the tool row and runs to the page bottom.
        g.m_280509_(x, top - 3, x + w, y + h, 0xE6101014);

        if (image > 0) {
            // A shared image can only be saved.
            tool(g, x + w / 2f, top, Glyphs.PHOTO, "isaacphone.viewer.save", false,
                    () -> ChatPhotos.save(image));
            return;
        }
        if (path == null) return;
        // The cells split the width evenly. For w 200 with mine set, there are 4 cells of 50 with
        // centres at 25, 75, 125 and 175.
        int count = mine ? 4 : 3;
        float cell = (float) w / count;
        tool(g, x + cell * 0.5f, top, Glyphs.SEND, "isaacphone.viewer.send", false,
                () -> phone.push(new PickPage(phone, "isaacphone.viewer.send_to", number -> ChatPhotos.send(phone, number, path))));
        tool(g, x + cell * 1.5f, top, Glyphs.BIRD, "isaacphone.viewer.post", false, () -> post(path));
        tool(g, x + cell * 2.5f, top, Glyphs.PERSON, "isaacphone.viewer.profile", false, () -> {
            // Open the profile photo editor with this file picked.
            var page = new ProfilePhotoPage(phone);
            phone.push(page);
            page.picked(path);
        });
        if (mine) {
            tool(g, x + cell * 3.5f, top, Glyphs.TRASH,
                    armed ? "isaacphone.viewer.delete_sure" : "isaacphone.viewer.delete", armed,
                    () -> delete(path));
        }
    }

    private void tool(GuiGraphics g, float cx, int top, Glyph glyph, String key, boolean danger, Runnable run) {
        PhoneSkin skin = skin();
        // Half-width is capped at 18. For w 200, round(25)-1 is 24, so it becomes 18. For w 120,
        // it is 14.
        int half = Math.min(18, Math.round(w / 8f) - 1);
        boolean hot = phone.hit(Math.round(cx - half), top, Math.round(cx + half), top + 30, run);
        // The danger colour wins over the hover highlight.
        int ink = danger ? skin.negative() : hot ? 0xFFFFFFFF : 0xFFD2D5DE;
        glyph.center(g, cx, top + 8, 10, ink);
        fit(g, tr(key), cx, top + 17, half * 2, ink, false);
    }

    /** Open the Bird composer with this file loaded as its single image. */
    private void post(Path path) {
        // Both the Bird and images switches must be on.
        if (!PhoneClient.bird || !PhoneClient.images) {
            phone.notice(tr("isaacphone.notice.images_off"));
            return;
        }
        if (BirdClient.me == null) {
            // Posting needs a Bird account.
            phone.notice(tr("isaacphone.notice.bird_account"));
            return;
        }
        BirdPostPage page = new BirdPostPage(phone);
        phone.push(page);
        page.attach(path);
    }

    private void delete(Path path) {
        // The first tap only arms. The label and colour change on the next render.
        if (!armed) {
            armed = true;
            return;
        }
        armed = false;
        Gallery.delete(path);
        // The list is reloaded from the gallery, whatever list the page was opened with.
        list = Gallery.list();
        if (list.isEmpty()) {
            phone.back();
            return;
        }
        // Keeps the index in range: deleting index 4 of 5 leaves 4 photos and index 3.
        index = Math.min(index, list.size() - 1);
        hidden();
        load();
        phone.notice(tr("isaacphone.viewer.deleted"));
    }

    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        // A positive delta steps back and a negative one steps forward. The event is always
        // consumed.
        step(delta > 0 ? -1 : 1);
        return true;
    }

    @Override
    protected boolean key(int key, int scan, int mods) {
        // Key 263 steps back and 262 steps forward. Other keys are passed on by returning false.
        if (key == 263) step(-1);
        else if (key == 262) step(1);
        else return false;
        return true;
    }
}
