/*
 * Compose page for a new post of text, an optional photo, or both, sent as your own account or as
 * one of the services you staff. init builds the editor and keeps the text field in sync with it.
 * attach prepares a picked or dropped image in the background and, once back on the client thread,
 * stores it and registers its preview texture. post sends right away when there is no photo;
 * otherwise it uploads the bytes first and posts with the returned id. The working flag covers
 * image preparation and the busy flag covers the upload; either one blocks posting.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.client.BirdClient;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.Photos;
import com.valderio.phone.client.Pictures;
import com.valderio.phone.client.Uploads;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.HelloPacket;
import com.valderio.phone.server.Bird;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class BirdPostPage extends Page implements Drops {
    private static final ResourceLocation PREVIEW = IsaacPhone.id("post_preview");

    private BirdEditor editor;
    private String text = "";
    @Nullable private Photos.Prepared photo;
    /**
     * True while an image is being prepared; attach refuses a second image until it clears.
     */
    private boolean working;
    /**
     * True while an upload is in flight; cleared in the upload callback whether or not it
     * succeeded.
     */
    private boolean busy;
    /** The service to post as, or null for your own account. */
    @Nullable private HelloPacket.Service as;

    public BirdPostPage(PhoneScreen phone) {
        super(phone);
    }

    /** Preselect the account to post as. */
    public void as(@Nullable HelloPacket.Service service) {
        this.as = service;
    }

    /** The service after the current one in the switcher; null after the last means your own account. */
    @Nullable
    private HelloPacket.Service next(List<HelloPacket.Service> staffed) {
        // Cycles through the staffed services and then back to your own account; with services [A,
        // B] the chip goes null → A → B → null. An account no longer in the list gives index -1,
        // so the cycle restarts at A.
        int at = as == null ? -1 : staffed.indexOf(as);
        return at + 1 < staffed.size() ? staffed.get(at + 1) : null;
    }

    @Override
    protected void init() {
        // A new editor is made on every init, so the saved text is put back into it and the
        // callback keeps the field current.
        editor = phone.widget(new BirdEditor(font, x + 25, y + 24, w - 29, 62,
                tr("isaacphone.bird.hint")));
        editor.m_239313_(Bird.MAX_TEXT);
        editor.m_240159_(text);
        editor.m_239273_(s -> text = s);
        phone.focus(editor);
    }

    public void write(String value) {
        text = value;
        // Before init there is no editor yet; the value is kept in the field and put into the
        // editor when init runs.
        if (editor != null) editor.m_240159_(value);
    }

    private boolean ready() {
        // Posting needs either non-blank text or a photo, and no preparation or upload in
        // progress.
        return !busy && !working && (!text.isBlank() || photo != null);
    }

    @Override
    public void dropped(Path path) {
        attach(path);
    }

    public void attach(Path picked) {
        // Ignored when images are disabled on the client, or while an earlier image is still being
        // prepared.
        if (!PhoneClient.images || working) return;
        working = true;
        // The byte limit comes from PhoneClient.imageKB; for example, 256 gives 262144 bytes.
        Photos.prepare(picked, false, PhoneClient.imageKB * 1024).thenAccept(prepared ->
                Minecraft.m_91087_().execute(() -> {
                    working = false;
                    if (prepared == null) {
                        phone.notice(tr("isaacphone.notice.image_open"));
                        return;
                    }
                    // The preview is registered under the single PREVIEW id, replacing any earlier
                    // one, so render can always draw it by that id.
                    Minecraft.m_91087_().m_91097_()
                            .m_118495_(PREVIEW, new DynamicTexture(prepared.preview()));
                    photo = prepared;
                }));
    }

    private void post() {
        if (!ready()) return;
        // Captured locally so that removing the photo during the upload does not change what gets
        // posted.
        var attached = photo;
        String body = text.trim();
        // An empty sender field posts as your own account; otherwise it carries the chosen
        // service's number.
        String by = as == null ? "" : as.number();
        if (attached == null) {
            // With no photo, the image field is 0 and the page closes at once.
            PhoneClient.act(ActionPacket.Op.BIRD_POST, "0:0:" + by, body);
            phone.back();
            return;
        }
        busy = true;
        Uploads.send(attached.bytes(), 1, id -> {
            busy = false;
            // An id of zero or below means the upload failed; nothing is posted and the page stays
            // open with its content, ready for another try.
            if (id <= 0) return;
            // The uploaded bytes are recorded under the new id before the post goes out.
            Pictures.received(id, attached.bytes());
            PhoneClient.act(ActionPacket.Op.BIRD_POST, "0:" + id + ":" + by, body);
            // Only go back if this page is still the one showing.
            if (phone.page() == this) phone.back();
        });
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        var skin = skin();
        boolean back = phone.hit(x, y, x + 24, y + 20, phone::back);
        skin.back(g, x + 7, y + 5, back);

        var send = tr("isaacphone.bird.post").m_130940_(ChatFormatting.BOLD);
        int sw = font.m_92852_(send);
        boolean ok = ready();
        // Because of the short-circuit, the post region is registered only when ready() allows
        // posting, so a click can't reach post while disabled.
        boolean hot = ok && phone.hit(x + w - sw - 12, y, x + w, y + 20, this::post);
        Ui.right(g, send, x + w - 7, y + 6, !ok ? skin.faint()
                : hot ? 0xFFFF8CBA : skin.bird());

        // Only centre when both labels fit in the space between them.
        var head = Ui.bold(tr("isaacphone.bird.new").getString());
        // The title needs room between the back area and the send label; for example, with w = 120
        // and sw = 30, it is drawn only if it is at most 32 wide.
        if (font.m_92852_(head) <= w - 2 * (sw + 14)) {
            skin.title(g, head, x + w / 2, y + 6);
        }
        g.m_280509_(x, y + 19, x + w, y + 20, skin.rule());

        var me = BirdClient.me;
        var staffed = PhoneClient.staffed();
        as = PhoneClient.staffed(as);
        if (as != null) skin.serviceAvatar(g, x + 6, y + 25, 16, skin.page());
        else skin.birdAvatar(g, me == null ? 0 : me.photo(), me == null ? "" : me.user(),
                x + 6, y + 25, 16, skin.page());

        // Layout cursor below the editor; it moves down to y + 118 when the account chip is shown.
        int py = y + 100;
        if (!staffed.isEmpty()) {
            String who = as != null
                    ? tr("isaacphone.bird.as", as.name()).getString()
                    : tr("isaacphone.bird.as", me == null ? "" : "@" + me.user()).getString();
            String shown = Ui.clip(who, w - 50);
            int cw = font.m_92895_(shown) + 20;
            boolean flip = phone.hit(x + 25, y + 101, x + 25 + cw, y + 113,
                    () -> as = next(staffed));
            skin.chip(g, x + 25, y + 101, x + 25 + cw, y + 113, as != null, flip);
            Glyphs.SIREN.center(g, x + 32, y + 107, 6, as != null ? 0xFFFF7A7D : skin.dim());
            Ui.text(g, shown, x + 38, y + 103, skin.chipText(as != null));
            py = y + 118;
        }

        if (photo != null) {
            // The preview box is three quarters of its width; with w = 120 that is round(89 ×
            // 0.75) = 67.
            int ph = Math.round((w - 31) * 0.75f);
            skin.picture(g, x + 25, py, x + w - 6, py + ph,
                    new Pictures.Slot(PREVIEW, photo.preview().m_84982_(), photo.preview().m_85084_()));
            boolean drop = phone.hit(x + w - 22, py + 2, x + w - 8, py + 16,
                    () -> photo = null);
            skin.iconChip(g, x + w - 15, py + 9, Glyphs.CROSS, false, drop);
            py += ph + 6;
        }

        // While preparing or sending, a status line takes the place of the photo button.
        if (busy || working) {
            Ui.center(g, tr(busy ? "isaacphone.bird.sending" : "isaacphone.bird.preparing"),
                    x + w / 2, py + 4, skin.dim());
        } else if (PhoneClient.images && photo == null) {
            var label = tr("isaacphone.bird.photo");
            int bw = font.m_92852_(label) + 24;
            boolean pick = phone.hit(x + 25, py, x + 25 + bw, py + 16,
                    () -> phone.push(new PhotoPickerPage(phone, this::attach)));
            skin.panel(g, x + 25, py, x + 25 + bw, py + 16, 8, pick);
            Glyphs.PHOTO.center(g, x + 35, py + 8, 8, skin.bird());
            Ui.text(g, label, x + 43, py + 4, skin.text());
        }
    }

}
