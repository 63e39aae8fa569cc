/*
 * Lists the players in AdminClient.players who are not already staff of the service with the given
 * number, filtered by a search box, and sends a staff-add action for the tapped row. init builds
 * the box and its callback copies each new string into query. Each render calls candidates()
 * again, so the list follows the latest AdminClient data. After drawing the rows it sets the
 * scroll extents. A tap sends ADMIN_STAFF_ADD with the number and player id, then goes back.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.AdminClient;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.AdminPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

/** Search every known player to add to a service's staff. */
public class AdminPickPage extends AdminBase {
    private static final int TALL = 26;

    private final String number;
    private EditBox box;
    private String query = "";

    public AdminPickPage(PhoneScreen phone, String number) {
        super(phone);
        this.number = number;
    }

    @Override protected void init() {
        box = phone.field(x + 13, y + 27, w - 26, query, 24);
        box.m_94151_(s -> query = s);
    }

    /** List players who aren't already staff, filtered by the query. */
    private List<AdminPacket.Player> candidates() {
        AdminPacket.Service s = AdminClient.service(number);
        List<AdminPacket.Player> out = new ArrayList<>();
        for (var p : AdminClient.players) {
            // When no service matches the number, s is null and nobody is excluded, so every
            // player matching the query is listed.
            if (s != null && s.staff().contains(p.id())) continue;
            if (matches(p, query)) out.add(p);
        }
        return out;
    }

    @Override protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        int top = header(g, tr("isaacphone.admin.add_staff").getString(), true);
        int area = search(g, top, box, query);
        int bottom = y + h;
        List<AdminPacket.Player> list = candidates();
        if (list.isEmpty()) {
            Ui.center(g, tr("isaacphone.admin.no_players"), x + w / 2, area + 14, skin.faint());
            return;
        }
        phone.clip(g, x, area, x + w, bottom);
        int start = area - scroll.at();
        int yy = start;
        for (int i = 0; i < list.size(); i++) {
            var p = list.get(i);
            // Rows outside the visible band are skipped but still advance yy, so scroll.content
            // counts them. With a scroll of 60, row 0 spans area-60 to area-34 and row 1 ends at
            // area-8, so both are skipped; row 2 starts at area-8 and is drawn.
            if (yy + TALL < area || yy > bottom) { yy += TALL; continue; }
            boolean hot = phone.hit(x, yy, x + w, yy + TALL, () -> {
                PhoneClient.act(ActionPacket.Op.ADMIN_STAFF_ADD, number, p.id().toString());
                phone.back();
            });
            if (hot) skin.rowHover(g, x, yy, x + w, yy + TALL);
            person(g, yy, TALL, p, w - 50);
            Glyphs.PLUS.center(g, x + w - 13, yy + TALL / 2f, 7, hot ? skin.accentHot() : skin.accent());
            if (i < list.size() - 1) skin.separator(g, x + 29, yy + TALL - 1, x + w);
            yy += TALL;
        }
        phone.unclip(g);
        // Content height is the row count times TALL, and the view is the clipped height; the bar
        // uses both.
        scroll.content = yy - start;
        scroll.view = bottom - area;
        scroll.bar(g, skin, x + w - 3, area, bottom - area);
    }
}
