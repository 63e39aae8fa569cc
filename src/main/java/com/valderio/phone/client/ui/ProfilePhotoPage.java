/*
 * Lets the player pick a new profile photo, preview it and upload it, or clear the current one. An
 * image arrives through picked, either from the picker page or from a file dropped on the window,
 * and is prepared off the client thread. The result comes back as the pending preview. render
 * shows that preview with Use and Cancel chips, and use uploads it. The working and busy flags are
 * shared across these steps, so only one prepare or upload runs at a time, and the buttons are
 * hidden while either flag is set.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.Photos;
import com.valderio.phone.client.Pictures;
import com.valderio.phone.client.Uploads;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Sets or removes the profile photo, with a preview of the picked image. */
public class ProfilePhotoPage extends Page implements Drops {

    /**
     * All previews are registered under this one texture id, so each new preparation replaces what
     * the preview shows.
     */
    private static final ResourceLocation PREVIEW = IsaacPhone.id("photo_preview");
    private static final int ROW = 20;

    /**
     * Holds the prepared image until it is uploaded or cancelled; while it is non-null, render
     * shows the preview and the Use/Cancel chips instead of the choose/remove rows.
     */
    private @Nullable Photos.Prepared pending;
    private boolean working;
    private boolean busy;

    public ProfilePhotoPage(PhoneScreen phone) {
        super(phone);
    }

    /**
     * PhoneScreen forwards only the first supported dropped file, and only while the screen is
     * interactive.
     */
    @Override
    public void dropped(Path path) {
        picked(path);
    }

    /** Prepares a picked or dropped image and shows it as the preview. */
    public void picked(Path path) {
        // Images being off, a prepare in flight or an upload in flight all make the pick a no-op,
        // so overlapping requests are dropped rather than queued.
        if (!PhoneClient.images || working || busy) return;
        working = true;
        // The byte limit is in bytes, so 256 KB becomes 262144. The completion hops back onto the
        // client thread before it touches the texture manager or the page state.
        Photos.prepare(path, true, PhoneClient.imageKB * 1024).thenAccept(prepared -> Minecraft.m_91087_().execute(() -> {
            working = false;
            if (prepared == null) {
                phone.notice(tr("isaacphone.notice.image_open"));
                return;
            }
            // The texture is built from the preview image, which render also reads for its width
            // and height when sizing the photo.
            Minecraft.m_91087_().m_91097_().m_118495_(PREVIEW, new DynamicTexture(prepared.preview()));
            pending = prepared;
        }));
    }

    private void use() {
        // A local copy of the pending photo is taken so the callback still has the bytes after
        // pending is cleared.
        Photos.Prepared photo = pending;
        if (photo == null || busy) return;
        busy = true;
        Uploads.send(photo.bytes(), 0, slot -> {
            busy = false;
            pending = null;
            // A slot of zero or below means the upload produced no photo, so the current photo and
            // the local cache are left alone.
            if (slot <= 0) return;
            // The uploaded bytes are cached under the new slot so the photo can be shown without
            // fetching it back.
            Pictures.received(slot, photo.bytes());
            PhoneClient.photo = slot;
            phone.notice(tr("isaacphone.photo.updated"));
        });
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        int top = header(g, tr("isaacphone.photo.title").getString(), true);
        int cx = x + w / 2;
        int cy = top + 38;
        UUID me = Minecraft.m_91087_().f_91074_ == null ? null : Minecraft.m_91087_().f_91074_.m_20148_();
        // The corner radius matches the skin, and the outline below reuses it plus 1.5 so the ring
        // follows the photo's rounding.
        float corner = skin.dashboard() ? 20f : 30f;
        if (pending != null) {
            Ui.photo(g, new Pictures.Slot(PREVIEW, pending.preview().m_84982_(), pending.preview().m_85084_()), cx, cy, 30, corner);
        } else {
            skin.avatar(g, me, "", cx - 30, cy - 30, 60, skin.page());
        }
        Ui.outline(g, cx - 30.5f - 1, cy - 30.5f - 1, cx + 30.5f + 1, cy + 30.5f + 1,
                corner + 1.5f, 1.2f, 0x33FFFFFF);

        int yy = cy + 40;
        if (!PhoneClient.images) {
            Ui.centered(g, tr("isaacphone.notice.images_off"), cx, yy, w - 16, skin.faint());
            return;
        }
        // While either job runs, only a status line is drawn and no tap targets are recorded, so
        // nothing on the page can be pressed.
        if (working || busy) {
            Ui.center(g, tr(busy ? "isaacphone.bird.sending" : "isaacphone.bird.preparing"), cx, yy + 4, skin.dim());
            return;
        }
        if (pending != null) {
            // The two chips split the width at the centre with a 4-pixel gap: Use goes on the left
            // and Cancel on the right.
            int mid = x + w / 2;
            boolean ok = phone.hit(x + 6, yy, mid - 2, yy + ROW - 2, this::use);
            skin.chip(g, x + 6, yy, mid - 2, yy + ROW - 2, false, ok);
            fit(g, tr("isaacphone.photo.use"), (x + 6 + mid - 2) / 2f, yy + 5, mid - x - 12, skin.accent(), false);
            boolean cancel = phone.hit(mid + 2, yy, x + w - 6, yy + ROW - 2, () -> pending = null);
            skin.chip(g, mid + 2, yy, x + w - 6, yy + ROW - 2, false, cancel);
            fit(g, tr("isaacphone.edit.cancel"), (mid + 2 + x + w - 6) / 2f, yy + 5, x + w - mid - 12, skin.text(), false);
        } else {
            // The Remove row appears only when a photo slot is set, which gives a one- or two-row
            // panel.
            int rows = PhoneClient.photo > 0 ? 2 : 1;
            skin.panel(g, x + 6, yy, x + w - 6, yy + rows * ROW, 9f, false);
            boolean choose = phone.hit(x + 6, yy, x + w - 6, yy + ROW, () -> phone.push(new PhotoPickerPage(phone, this::picked)));
            if (choose) skin.rowHover(g, x + 6, yy, x + w - 6, yy + ROW);
            Ui.text(g, Ui.clip(tr("isaacphone.photo.choose").getString(), w - 26), x + 13, yy + 6, skin.accent());
            if (rows > 1) {
                skin.panelSeparator(g, x + 13, yy + ROW - 1, x + w - 6);
                boolean remove = phone.hit(x + 6, yy + ROW, x + w - 6, yy + 2 * ROW, () -> {
                    // The local slot is zeroed straight away, so the Remove row disappears on the
                    // next frame without waiting for a sync.
                    PhoneClient.act(ActionPacket.Op.PHOTO_CLEAR);
                    PhoneClient.photo = 0;
                });
                if (remove) skin.rowHover(g, x + 6, yy + ROW, x + w - 6, yy + 2 * ROW);
                Ui.text(g, Ui.clip(tr("isaacphone.photo.remove").getString(), w - 26),
                        x + 13, yy + ROW + 6, skin.negative());
            }
            Ui.paragraph(g, tr("isaacphone.photo.note"), x + 8, yy + rows * ROW + 8, w - 16, skin.faint());
        }
    }
}
