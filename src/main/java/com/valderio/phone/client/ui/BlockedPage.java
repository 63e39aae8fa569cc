/*
 * Lists the blocked numbers as scrollable rows, each showing avatar, display name and formatted
 * number, with an unblock action. The list is rebuilt from PhoneClient.blocked on every frame, so
 * a row disappears once the number leaves that collection. Clicking unblock sends an UNBLOCK
 * action for that row's number.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.Numbers;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.net.ActionPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public class BlockedPage extends Page {
    private final Scroll scroll = new Scroll();

    public BlockedPage(PhoneScreen phone) {
        super(phone);
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        var skin = skin();
        int top = header(g, tr("isaacphone.settings.blocked").getString(), true);
        // The collection is copied into a list so rows can be indexed by position.
        List<String> list = new ArrayList<>(PhoneClient.blocked);
        int bottom = y + h;

        if (list.isEmpty()) {
            empty(g, Glyphs.BLOCK, "isaacphone.blocked.empty", top, bottom);
            return;
        }

        int rowH = 26;
        // Each row is 26 px tall, so the content height is rows × 26; for example, five numbers
        // give 130.
        scroll.content = list.size() * rowH;
        scroll.view = bottom - top;
        int off = scroll.at();
        var undo = tr("isaacphone.contact.unblock");
        int uw = font.m_92852_(undo);
        phone.clip(g, x, top, x + w, bottom);
        for (int i = 0; i < list.size(); i++) {
            int ry = top + i * rowH - off;
            // Rows lying completely outside the visible area are skipped, both for drawing and for
            // click regions.
            if (ry + rowH < top || ry > bottom) continue;
            String number = list.get(i);
            String name = PhoneClient.display(number);
            skin.avatar(g, PhoneClient.idFor(number), name, x + 6, ry + 4, 18, skin.page());
            // The name is clipped to leave room for the avatar column and the unblock label.
            Ui.text(g, Ui.clip(name, w - 44 - uw), x + 30, ry + 4, skin.text());
            Ui.text(g, Numbers.pretty(number), x + 30, ry + 14, skin.dim());
            boolean hot = phone.hit(x + w - uw - 12, ry, x + w, ry + rowH,
                    () -> PhoneClient.act(ActionPacket.Op.UNBLOCK, number));
            Ui.right(g, undo, x + w - 7, ry + 9, hot ? skin.accentHot() : skin.accent());
            skin.separator(g, x + 30, ry + rowH - 1, x + w);
        }
        phone.unclip(g);
        scroll.bar(g, skin, x + w - 3, top, bottom - top);
    }

    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        scroll.wheel(delta);
        return true;
    }

}
