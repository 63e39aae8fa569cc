/*
 * Lists every player in AdminClient.players that matches the search query, as an online section
 * followed by an offline section; each row opens an AdminPlayerPage. shown() calls
 * AdminClient.open(). While loading() draws, the search box stays hidden. Each render splits the
 * players again by PhoneClient.online, so rows move between sections as status changes. section
 * draws a counted header and its rows, then returns the next y so the two sections stack.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.AdminClient;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.AdminPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

/** Every known player, split into online and offline. */
public class AdminPlayersPage extends AdminBase {
    private static final int TALL = 26;
    /**
     * This is the height of a section header, added before the first row.
     */
    private static final int LABEL = 14;

    private EditBox box;
    private String query = "";

    public AdminPlayersPage(PhoneScreen phone) {
        super(phone);
    }

    @Override protected void shown() {
        AdminClient.open();
    }

    @Override protected void init() {
        box = phone.field(x + 13, y + 27, w - 26, query, 24);
        box.m_94151_(s -> query = s);
    }

    @Override protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        int top = header(g, tr("isaacphone.admin.players").getString(), true);
        if (loading(g, top)) { box.m_94194_(false); return; }
        // The search box only shows once the list has loaded.
        box.m_94194_(true);
        int area = search(g, top, box, query);
        int bottom = y + h;

        List<AdminPacket.Player> online = new ArrayList<>();
        List<AdminPacket.Player> away = new ArrayList<>();
        for (var p : AdminClient.players) {
            if (!matches(p, query)) continue;
            (PhoneClient.online(p.id()) ? online : away).add(p);
        }
        if (online.isEmpty() && away.isEmpty()) {
            Ui.center(g, tr("isaacphone.admin.no_players"), x + w / 2, area + 14, skin.faint());
            return;
        }

        phone.clip(g, x, area, x + w, bottom);
        int start = area - scroll.at();
        int yy = start;
        yy = section(g, yy, area, bottom, "isaacphone.admin.online_now", online);
        // The offline section starts where the online one ended. An empty section returns yy
        // unchanged and takes no space.
        yy = section(g, yy, area, bottom, "isaacphone.admin.offline", away);
        phone.unclip(g);
        scroll.content = yy - start;
        scroll.view = bottom - area;
        scroll.bar(g, skin, x + w - 3, area, bottom - area);
    }

    private int section(GuiGraphics g, int yy, int area, int bottom, String key, List<AdminPacket.Player> list) {
        if (list.isEmpty()) return yy;
        PhoneSkin skin = skin();
        Ui.text(g, tr(key, list.size()), x + 9, yy + 4, skin.dim());
        yy += LABEL;
        for (int i = 0; i < list.size(); i++) {
            var p = list.get(i);
            // Only rows overlapping the visible band are drawn and hit-tested, but yy advances for
            // all of them so the content height stays right.
            if (yy + TALL >= area && yy <= bottom) {
                boolean hot = phone.hit(x, yy, x + w, yy + TALL, () -> phone.push(new AdminPlayerPage(phone, p.id())));
                if (hot) skin.rowHover(g, x, yy, x + w, yy + TALL);
                person(g, yy, TALL, p, w - 50);
                // The mic-off mark shows while the mute end time is still in the future.
                if (p.muted() > System.currentTimeMillis()) {
                    Glyphs.MIC_OFF.center(g, x + w - 12, yy + TALL / 2f, 8, skin.negative());
                }
                if (i < list.size() - 1) skin.separator(g, x + 29, yy + TALL - 1, x + w);
            }
            yy += TALL;
        }
        // There is a 4-pixel gap after each section. Three rows give 14 + 78 + 4 = 96 pixels.
        return yy + 4;
    }
}
