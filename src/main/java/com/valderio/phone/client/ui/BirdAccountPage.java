package com.valderio.phone.client.ui;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.client.BirdClient;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.Photos;
import com.valderio.phone.client.Pictures;
import com.valderio.phone.client.Uploads;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.BirdPacket;
import com.valderio.phone.server.Bird;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

// •★ Bird — account page. create and edit ★•
//
// one page, two jobs. onboarding asks the user for a user handle and a display
// name, and once you are on bird it becomes the profile editor.
//
// the handle takes letters, digits and underscore, 3 to 15, and is lowercased
// before it is sent.
public class BirdAccountPage extends Page implements Drops {

    /**
     * every pick registers its preview texture under this one id, and the avatar slot draws from
     * the same id.
     */
    private static final ResourceLocation PREVIEW = IsaacPhone.id("bird_preview");

    /**
     * true for signup, false for the profile editor. It picks the packet sent, the header, and
     * whether an avatar can be chosen at all.
     */
    private final boolean fresh;

    private String name;
    private String user;

    private EditBox nameBox;
    private EditBox userBox;

    /// a pending new avatar, held until save.
    @Nullable
    private Photos.Prepared pending;
    /**
     * true while a picked image is being prepared in the background. New picks and the save button
     * wait for it.
     */
    private boolean working;

    /**
     * set only while an avatar upload is out. Nothing times it out; only the upload callback
     * clears it.
     */
    private boolean busy;
    /// when the request went out. used to wait for the account to actually land
    /// before the page moves on.
    private long sentAt;

    /**
     * the handle of the last request. tick compares it to the returned account so an edit only
     * steps back once its own change has landed.
     */
    private String sent = "";
    /// the account shown when the request went out. only a newer one counts as the reply.
    @Nullable
    private BirdPacket.Account before;

    public BirdAccountPage(PhoneScreen phone, boolean fresh) {
        super(phone);
        this.fresh = fresh;
        // start from the current account so the editor opens filled in. During onboarding there is
        // no account yet, so both fields start empty.
        BirdPacket.Account me = BirdClient.me;
        this.name = me == null ? "" : me.name();
        this.user = me == null ? "" : me.user();
    }

    /// where the fields start. onboarding puts a heading and a wrapped paragraph
    /// above them; the profile editor leaves room for the avatar.
    private int fields() {
        // the editor leaves room for the 34 px avatar drawn at y + 24 and its choose line at y +
        // 62.
        if (!fresh) return y + 74;
        Component separate = tr("isaacphone.bird.separate");
        int wraps = font.m_92923_(separate, w - 16).size();
        // this has to match render, where the paragraph also starts at y + 52. For example, two
        // wrapped rows at a pitch of 9 give y + 52 + 18 + 5 = y + 75.
        return y + 52 + wraps * Ui.line(separate) + 5;
    }

    @Override
    protected void init() {
        int top = fields();
        nameBox = phone.field(x + 13, top + 16, w - 26, name, Bird.MAX_NAME);
        nameBox.m_94151_(s -> name = s);
        userBox = phone.field(x + 20, top + 52, w - 33, user, Bird.MAX_USER);
        // the c < 128 check keeps out non-ASCII letters and digits that isLetterOrDigit would
        // otherwise accept. That leaves ASCII letters, digits and underscore.
        userBox.m_94153_(s -> s.chars().allMatch(c -> c == '_' || (c < 128 && Character.isLetterOrDigit(c))));
        userBox.m_94151_(s -> user = s);
        phone.focus(nameBox);
    }

    /// the handle, cleaned: trimmed and lowercased.
    private String handle() {
        // Locale.ROOT keeps lowercasing the same whatever the system language is.
        return user.trim().toLowerCase(Locale.ROOT);
    }

    private boolean valid() {
        String u = handle();
        // only the length is checked here, 3 to 15 inclusive. The box filter already holds the
        // characters to the allowed set.
        return u.length() >= 3 && u.length() <= Bird.MAX_USER;
    }

    /// true while an upload is running or a request is out and the account has
    /// not come back. after 2.5 seconds the button unlocks again rather than
    /// leaving the page dead.
    private boolean waiting() {
        return busy || (sentAt > 0 && Util.m_137550_() - sentAt < 2500);
    }

    private void submit() {
        // the button and the enter key both come through here, so this guard is what stops a
        // second send while one is out.
        if (!valid() || waiting() || working) return;
        String u = handle();
        String n = name.trim();
        // the photo is captured once so the upload callback works on the same picture even if
        // pending changes in the meantime.
        Photos.Prepared photo = pending;
        // a profile edit with a new picture uploads it first and sends the
        // profile once the upload answers.
        if (photo == null || fresh) {
            // signup never carries a photo, because picked refuses while fresh.
            send(u, n);
            return;
        }
        busy = true;
        Uploads.send(photo.bytes(), 2, id -> {
            // the profile is sent even when the upload answers with an id of 0 or below. Only a
            // positive id caches the bytes locally, and the pending pick is dropped either way.
            busy = false;
            pending = null;
            if (id > 0) Pictures.received(id, photo.bytes());
            send(u, n);
        });
    }

    private void send(String u, String n) {
        // sent and sentAt are set before the packet goes, so tick can recognise the reply.
        sent = u;
        before = BirdClient.me;
        sentAt = Util.m_137550_();
        PhoneClient.act(fresh ? ActionPacket.Op.BIRD_SIGNUP : ActionPacket.Op.BIRD_PROFILE, u, n);
    }

    @Override
    protected void tick() {
        // watching for the account to land. once it does, signup leaves for the
        // feed and an edit just steps back. an edit is keyed to the handle we
        // asked for on an account newer than the one we had, so a stale account
        // cannot trip it.
        BirdPacket.Account me = BirdClient.me;
        // a zero sentAt means nothing is out. After a match it goes back to 0, so each reply moves
        // the page only once.
        if (sentAt == 0 || me == null) return;
        // signup needs no handle match: before it, there was no account at all.
        if (fresh) {
            sentAt = 0;
            phone.replace(new BirdPage(phone));   // bird is home now, not back up a level
        } else if (me != before && me.user().equals(sent)) {
            sentAt = 0;
            phone.back();
        }
    }

    // •★ avatar ★•

    @Override
    public void dropped(Path path) {
        picked(path);
    }

    public void picked(Path path) {
        // avatars are editor only, need images enabled, take one pick at a time, and are refused
        // while an upload runs.
        if (fresh || !PhoneClient.images || working || busy) return;
        working = true;
        // the kilobyte limit becomes bytes here, e.g. 256 gives 262144.
        Photos.prepare(path, true, PhoneClient.imageKB * 1024).thenAccept(prepared ->
                Minecraft.m_91087_().execute(() -> {
                    working = false;
                    // a null result means the image could not be opened. A notice is shown, and
                    // any earlier pending pick stays.
                    if (prepared == null) {
                        phone.notice(tr("isaacphone.notice.image_open"));
                        return;
                    }
                    // the texture is registered before pending is set, so the avatar never draws
                    // the preview slot without it.
                    Minecraft.m_91087_().m_91097_().m_118495_(
                            PREVIEW, new DynamicTexture(prepared.preview()));
                    pending = prepared;
                }));
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        int cx = x + w / 2;

        // header. onboarding is a pitch, the editor gets cancel, save and the avatar.
        if (fresh) {
            header(g, tr("isaacphone.bird.join").getString(), true);
            skin.birdIcon(g, cx, y + 36, 24, false);
            int ty = y + 52;
            Component separate = tr("isaacphone.bird.separate");
            int pitch = Ui.line(separate);
            for (FormattedCharSequence row : font.m_92923_(separate, w - 16)) {
                g.m_280649_(font, row, cx - font.m_92724_(row) / 2, ty, skin.dim(), false);
                ty += pitch;
            }
        } else {
            editHeader(g);
            avatar(g, cx, y + 24);
        }

        int top = fields();
        // the name box's hint is the handle typed below it.
        box(g, "isaacphone.bird.name", top, nameBox, handle());
        box(g, "isaacphone.bird.user", top + 36, userBox, tr("isaacphone.bird.user_rule").getString());
        // the handle box wears its at, drawn left of the typed text.
        Ui.text(g, "@", x + 14, top + 52, skin.dim());

        // the editor saves from its header, so the create button belongs to onboarding only.
        if (!fresh) return;

        // create
        int by = top + 78;
        boolean ok = valid() && !waiting();
        // because of the short-circuit, no hit target is registered at all while the button is
        // off.
        boolean hot = ok && phone.hit(x + 7, by, x + w - 7, by + 18, this::submit);
        skin.chip(g, x + 7, by, x + w - 7, by + 18, false, hot);
        Component create = tr(waiting() ? "isaacphone.bird.sending" : "isaacphone.bird.create")
                .m_130940_(ChatFormatting.BOLD);
        fit(g, create, cx, by + 5, w - 20, ok ? skin.bird() : skin.faint(), false);
    }

    private void editHeader(GuiGraphics g) {
        PhoneSkin skin = skin();
        Component cancel = tr("isaacphone.edit.cancel");
        boolean backHot = phone.hit(x, y, x + font.m_92852_(cancel) + 12, y + 20, phone::back);
        Ui.text(g, cancel, x + 7, y + 6, backHot ? skin.accentHot() : skin.accent());
        Component save = tr("isaacphone.edit.save").m_130940_(ChatFormatting.BOLD);
        int saveW = font.m_92852_(save);
        // save also waits on image preparation, so it cannot go out while a pick is still being
        // prepared.
        boolean ok = valid() && !waiting() && !working;
        boolean saveHot = ok && phone.hit(x + w - saveW - 12, y, x + w, y + 20, this::submit);
        Ui.right(g, save, x + w - 7, y + 6, !ok ? skin.faint() : saveHot ? -29510 : skin.bird());
        String title = tr("isaacphone.bird.edit").getString();
        // the title is drawn only if it fits between cancel and save, with 30 px kept for margins.
        int room = w - font.m_92852_(cancel) - saveW - 30;
        if (font.m_92852_(Ui.bold(title)) <= room) skin.title(g, Ui.bold(title), x + w / 2, y + 6);
    }

    private void avatar(GuiGraphics g, int cx, int top) {
        PhoneSkin skin = skin();
        BirdPacket.Account me = BirdClient.me;
        int size = 34;
        if (pending != null) {
            Ui.photo(g, new Pictures.Slot(PREVIEW, pending.preview().m_84982_(),
                    pending.preview().m_85084_()), cx, top + size / 2f, size / 2f);
        } else {
            skin.birdAvatar(g, me == null ? 0 : me.photo(), handle(), cx - size / 2, top, size, skin.page());
        }
        if (!PhoneClient.images) return;
        int ly = top + size + 4;
        Component choose = tr(working ? "isaacphone.bird.preparing" : "isaacphone.photo.choose");
        // clear is offered when there is a pending pick or a saved photo.
        boolean clearable = pending != null || (me != null && me.photo() > 0);
        Component clear = tr("isaacphone.bird.photo_remove");
        int chooseW = font.m_92852_(choose);
        int clearW = clearable ? font.m_92852_(clear) + 10 : 0;
        // the two labels are centered as a pair. For example, choose 60 px plus clear 40 px starts
        // 50 px left of center.
        int startX = cx - (chooseW + clearW) / 2;
        boolean hot = phone.hit(startX - 2, ly - 2, startX + chooseW + 2, ly + 10,
                () -> phone.push(new PhotoPickerPage(phone, this::picked)));
        // the avatar itself is a second way into the picker.
        phone.hit(cx - size / 2, top, cx + size / 2, top + size,
                () -> phone.push(new PhotoPickerPage(phone, this::picked)));
        Ui.text(g, choose, startX, ly, hot ? -29510 : skin.bird());
        if (!clearable) return;
        int cx2 = startX + chooseW + 10;
        boolean clearHot = phone.hit(cx2 - 2, ly - 2, cx2 + clearW, ly + 10, () -> {
            // with a pick pending, clear only drops it locally. Only with nothing pending does it
            // ask to remove the saved photo.
            if (pending != null) {
                pending = null;
                return;
            }
            PhoneClient.act(ActionPacket.Op.BIRD_PHOTO_CLEAR);
        });
        Ui.text(g, clear, cx2, ly, clearHot ? skin.text() : skin.negative());
    }

    /// a captioned field. the caption sits above, and the hint shows only while
    /// the box is empty.
    private void box(GuiGraphics g, String caption, int top, EditBox box, String hint) {
        Ui.text(g, tr(caption), x + 9, top, skin().dim());
        skin().field(g, x + 7, top + 11, x + w - 7, top + 27, box.m_93696_());
        // the handle box starts past its @, so its hint does too.
        int left = (box == userBox) ? x + 20 : x + 14;
        if (box.m_94155_().isEmpty() && !hint.isEmpty()) {
            Ui.text(g, Ui.clip(hint, x + w - 12 - left), left, top + 16, skin().faint());
        }
    }

    @Override
    protected boolean key(int key, int scan, int mods) {
        // enter goes through submit, so it obeys the same validity and waiting guards as the
        // button.
        if (key == 257 || key == 335) {
            submit();
            return true;
        }
        // tab walks the two fields.
        if (key == 258) {
            // when neither field has focus, tab lands on the name box.
            phone.focus(nameBox.m_93696_() ? userBox : nameBox);
            return true;
        }
        return false;
    }
}
