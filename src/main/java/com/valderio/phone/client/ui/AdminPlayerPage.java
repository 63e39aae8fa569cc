/*
 * Shows one player's control sheet: a number editor, mute actions and a two-tap photo reset. Every
 * render looks the player up again through AdminClient.player(id). The constructor seeds number
 * from the player's current number in pretty form. init builds the box, allowing only digits, '-'
 * and space, and the box's callback keeps number in step with its text. renumber is reached from
 * the check button or from key, and sends ADMIN_NUMBER only when changed() approves. Layout runs
 * top-down on yy, with each section advancing it, and the final yy sets the scroll content.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.Numbers;
import com.valderio.phone.client.AdminClient;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.AdminPacket;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** One player's control sheet. */
public class AdminPlayerPage extends AdminBase {
    /** Mute options, in minutes. */
    private static final int[] MINUTES = {15, 60, 24 * 60};

    private final UUID id;
    private EditBox numberBox;
    private String number = "";
    /** Set after the first tap of a pair, waiting for the confirming second tap. */
    private boolean armed;

    public AdminPlayerPage(PhoneScreen phone, UUID id) {
        super(phone);
        this.id = id;
        var p = AdminClient.player(id);
        if (p != null) number = Numbers.pretty(p.number());
    }

    @Override protected void init() {
        numberBox = phone.field(x + 13, y + 87, w - 41, number, 13);
        numberBox.m_94153_(s -> s.chars().allMatch(c -> (c >= '0' && c <= '9') || c == '-' || c == ' '));
        numberBox.m_94151_(s -> number = s);
    }

    /** The number box differs from the player's current line and is a real number. */
    private boolean changed(AdminPacket.Player p) {
        String digits = Numbers.clean(number);
        // The comparison uses the cleaned digits, so box text that differs from the stored number
        // only in what Numbers.clean removes counts as unchanged.
        return Numbers.valid(digits) && !digits.equals(p.number());
    }

    private void renumber() {
        var p = AdminClient.player(id);
        // A missing player or an unchanged or invalid number sends nothing.
        if (p == null || !changed(p)) return;
        PhoneClient.act(ActionPacket.Op.ADMIN_NUMBER, id.toString(), Numbers.clean(number));
        phone.focus(null);
    }

    @Override protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        var p = AdminClient.player(id);
        int top = header(g, p == null ? "" : p.name(), true);
        if (p == null) {
            numberBox.m_94194_(false);
            empty(g, Glyphs.PERSON, "isaacphone.admin.gone", top, y + h);
            return;
        }
        int bottom = y + h;
        phone.clip(g, x, top, x + w, bottom);
        int start = top - scroll.at();
        int cx = x + w / 2;
        boolean online = PhoneClient.online(id);

        skin.avatar(g, id, p.name(), cx - 15, start + 2, 30, skin.page());
        if (online) skin.online(g, cx + 11, start + 28, 2.5f, skin.page());

        String sub = p.bird().isEmpty() ? tr("isaacphone.admin.no_bird").getString() : "@" + p.bird();
        Ui.center(g, Component.m_237113_(Ui.clip(sub, w - 12)), cx, start + 37, skin.dim());
        int yy = start + 51;
        // The last-seen line appears only for an offline player with a positive seen time. It adds
        // 10 pixels, so every section below shifts down.
        if (!online && p.seen() > 0) {
            String seen = tr("isaacphone.admin.seen", Ui.ago(p.seen())).getString();
            Ui.center(g, Component.m_237113_(Ui.clip(seen, w - 12)), cx, start + 47, skin.faint());
            yy += 10;
        }

        // Number.
        Ui.text(g, tr("isaacphone.admin.number"), x + 9, yy, skin.dim());
        skin.field(g, x + 7, yy + 11, x + w - 27, yy + 27, numberBox.m_93696_());
        // The box's y is moved each frame to follow the drawn field as the page scrolls.
        numberBox.m_253211_(yy + 16);
        // Only visible while it's fully on screen.
        numberBox.m_94194_(yy + 11 >= top && yy + 27 <= bottom);
        boolean ok = changed(p);
        // The hit area is registered only when ok is true, so the check button does nothing for an
        // unchanged or invalid number.
        boolean hot = ok && phone.hit(x + w - 25, yy + 11, x + w - 5, yy + 27, this::renumber);
        skin.check(g, x + w - 15, yy + 19, ok, hot);
        yy += 34;

        // Mute.
        long now = System.currentTimeMillis();
        // A mute counts only while its end time is in the future; zero or a past time reads as not
        // muted.
        boolean muted = p.muted() > now;
        String state = muted ? tr("isaacphone.admin.muted_until", Ui.clock(p.muted())).getString()
                : tr("isaacphone.admin.not_muted").getString();
        Ui.text(g, Ui.clip(state, w - 16), x + 9, yy, muted ? skin.negative() : skin.dim());
        yy += 12;

        // Unmute adds a fourth panel row. Separators go under every row but the last: unmuted,
        // rows is 3, so rows 0 and 1 get lines; muted, rows is 4, so all three mute rows get lines
        // and unmute gets none.
        int rows = MINUTES.length + (muted ? 1 : 0);
        skin.panel(g, x + 6, yy, x + w - 6, yy + 20 * rows, 9, false);
        for (int i = 0; i < MINUTES.length; i++) {
            // Copying into a local gives each lambda its own value, since the loop index can't be
            // captured.
            int minutes = MINUTES[i];
            action(g, yy, tr("isaacphone.admin.mute_for." + i).getString(), skin.text(),
                    i < rows - 1, () -> PhoneClient.act(ActionPacket.Op.ADMIN_MUTE, id.toString(), String.valueOf(minutes)));
            yy += 20;
        }
        if (muted) {
            action(g, yy, tr("isaacphone.admin.unmute").getString(), skin.accent(), false,
                    () -> PhoneClient.act(ActionPacket.Op.ADMIN_MUTE, id.toString(), "0"));
            yy += 20;
        }
        yy += 7;

        // Photo reset needs a second tap to confirm.
        if (p.photo()) {
            skin.panel(g, x + 6, yy, x + w - 6, yy + 20, 9, false);
            action(g, yy, tr(armed ? "isaacphone.admin.again" : "isaacphone.admin.reset_photos").getString(),
                skin.negative(), false, () -> {
                    // The first tap only arms and relabels the row. The second tap disarms and
                    // sends. Nothing else in this class clears armed.
                    if (!armed) { armed = true; return; }
                    armed = false;
                    PhoneClient.act(ActionPacket.Op.ADMIN_PHOTO_RESET, id.toString());
                });
            yy += 20;
        }

        phone.unclip(g);
        // The 4 adds bottom padding below the last panel.
        scroll.content = yy + 4 - start;
        scroll.view = bottom - top;
        scroll.bar(g, skin, x + w - 3, top, bottom - top);
    }

    private void action(GuiGraphics g, int ry, String label, int color, boolean line, Runnable run) {
        PhoneSkin skin = skin();
        // hit registers run for this 20-pixel row and reports whether it is hovered.
        boolean hot = phone.hit(x + 6, ry, x + w - 6, ry + 20, run);
        if (hot) skin.rowHover(g, x + 6, ry, x + w - 6, ry + 20);
        Ui.text(g, Ui.clip(label, w - 26), x + 13, ry + 6, color);
        if (line) skin.panelSeparator(g, x + 13, ry + 20 - 1, x + w - 6);
    }

    @Override protected boolean key(int key, int scan, int mods) {
        // Any other key code returns false and stays unhandled. These two codes try renumber and
        // report the key as handled even when nothing was sent.
        if (key != 257 && key != 335) return false;
        renumber();
        return true;
    }
}
