/*
 * Draws a card for one number each frame from PhoneClient state: avatar, online dot, name,
 * formatted number and a blocked label, then action buttons and an options panel. Clicks register
 * through phone.hit while drawing and either push another page or send an ActionPacket op through
 * PhoneClient.act. Labels and ops are chosen from the saved, favorite and blocked state read at
 * render time. Deleting takes two clicks, with the armed flag held between frames.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.Numbers;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.Video;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A small card: who this is, and what you can do. */
public class ContactPage extends Page {
    final String number;
    /**
     * Set by the first click on delete and cleared only by the second, which sends DELETE.
     */
    private boolean armed;

    public ContactPage(PhoneScreen phone, String number) {
        super(phone);
        this.number = number;
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float pt) {
        var skin = skin();
        int top = header(g, "", true);
        String name = PhoneClient.display(number);
        UUID id = PhoneClient.idFor(number);
        boolean saved = PhoneClient.saved(number);
        boolean blocked = PhoneClient.blocked.contains(number);

        int cx = x + w / 2;
        skin.avatar(g, id, name, cx - 18, top, 36, skin.page());
        if (PhoneClient.online(id)) skin.online(g, cx + 13, top + 31, 3.5f, skin.page());
        Ui.center(g, Ui.bold(Ui.clip(name, w - 16)), cx, top + 41, skin.text());
        Ui.center(g, Component.m_237113_(Numbers.pretty(number)), cx, top + 52, skin.dim());
        if (blocked) Ui.center(g, tr("isaacphone.contact.blocked"), cx, top + 62, skin.negative());

        // The buttons move 8 px lower when the blocked line is shown.
        int ay = top + (blocked ? 74 : 66);
        // With video on, message, call and video share the row in thirds;
        // otherwise message and call split it in halves.
        if (PhoneClient.video) {
            // Width minus 12 px of margins and two 4 px gaps, split three ways: w 140 gives each
            // 40, with buttons spanning x+6..46, x+50..90 and x+94..134.
            int each = (w - 12 - 8) / 3;
            int m = x + 6 + each;
            int c = m + 4 + each;
            action(g, x + 6, ay, m, PhoneSkin.Button.MESSAGE, "isaacphone.contact.message",
                    () -> phone.push(new ChatPage(phone, number)));
            action(g, m + 4, ay, c, PhoneSkin.Button.CALL, "isaacphone.contact.call", () -> {
                PhoneClient.dial(number);
                phone.push(new CallPage(phone));
            });
            boolean hot = phone.hit(c + 4, ay, x + w - 6, ay + 30, () -> {
                // Video calls mark the call as video before dialing; both call paths then show
                // CallPage.
                Video.dialed();
                PhoneClient.dial(number);
                phone.push(new CallPage(phone));
            });
            skin.videoAction(g, c + 4, ay, x + w - 6, ay + 30, tr("isaacphone.contact.video"), hot);
        } else {
            // Without video, the two buttons meet at the centre with 3 px on each side.
            int mid = x + w / 2;
            action(g, x + 6, ay, mid - 3, PhoneSkin.Button.MESSAGE, "isaacphone.contact.message",
                    () -> phone.push(new ChatPage(phone, number)));
            action(g, mid + 3, ay, x + w - 6, PhoneSkin.Button.CALL, "isaacphone.contact.call", () -> {
                PhoneClient.dial(number);
                phone.push(new CallPage(phone));
            });
        }

        int oy = ay + 38;
        // Saved numbers get four rows (edit, favorite, block, delete); unsaved ones get two (add,
        // block), and the panel is 20 px per row.
        int rows = saved ? 4 : 2;
        skin.panel(g, x + 6, oy, x + w - 6, oy + rows * 20, 8, false);
        int ry = oy;
        if (saved) {
            option(g, ry, "isaacphone.contact.edit", skin.text(), true,
                    () -> phone.push(new EditContactPage(phone, number, name, false)));
            ry += 20;
            boolean fav = PhoneClient.favorites.contains(number);
            // fav is captured at render time, so the click sends the op that the shown label
            // names.
            option(g, ry, fav ? "isaacphone.contact.unfavorite" : "isaacphone.contact.favorite",
                    skin.accent(), true, () -> PhoneClient.act(fav ? ActionPacket.Op.UNFAVORITE : ActionPacket.Op.FAVORITE, number));
        } else {
            option(g, ry, "isaacphone.contact.add", skin.accent(), true,
                    () -> phone.push(new EditContactPage(phone, number, "", true)));
        }
        ry += 20;
        // The block row draws its separator only when a delete row follows it.
        option(g, ry, blocked ? "isaacphone.contact.unblock" : "isaacphone.contact.block",
                blocked ? skin.accent() : skin.negative(), saved, () -> PhoneClient.act(
                        blocked ? ActionPacket.Op.UNBLOCK : ActionPacket.Op.BLOCK, number));
        if (saved) {
            ry += 20;
            option(g, ry, armed ? "isaacphone.contact.confirm" : "isaacphone.contact.delete", skin.negative(), false, () -> {
                if (!armed) {
                    armed = true;
                    return;
                }
                PhoneClient.act(ActionPacket.Op.DELETE, number);
                armed = false;
            });
        }
    }

    /**
     * Buttons are always 30 px tall; the hover result from phone.hit picks the highlighted look.
     */
    private void action(GuiGraphics g, int left, int top, int right, PhoneSkin.Button kind, String key, Runnable run) {
        boolean hot = phone.hit(left, top, right, top + 30, run);
        skin().action(g, left, top, right, top + 30, kind, tr(key), hot);
    }

    /**
     * Full-width 20 px row; line adds a separator on its bottom pixel.
     */
    private void option(GuiGraphics g, int ry, String key, int color, boolean line, Runnable run) {
        boolean hot = phone.hit(x + 6, ry, x + w - 6, ry + 20, run);
        if (hot) skin().panel(g, x + 6, ry, x + w - 6, ry + 20, 8, true);
        Ui.text(g, tr(key), x + 13, ry + 6, color);
        if (line) skin().panelSeparator(g, x + 13, ry + 19, x + w - 6);
    }
}
