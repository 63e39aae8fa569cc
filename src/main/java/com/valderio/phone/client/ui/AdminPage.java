/*
 * Root admin menu. When shown, it asks AdminClient to open the admin state. Each frame it draws a
 * denial screen for non-admins and a loading note until data arrives. Otherwise it draws a
 * scrolling list: quick links with counts, the five setting groups, the admins list, and a closing
 * note. Every count is read from AdminClient at draw time, so the menu follows incoming updates
 * without a refresh.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.AdminClient;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.AdminPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The admin menu. It asks for the admin state when shown.
 */
public class AdminPage extends AdminBase {

    /**
     * GROUPS and COLORS pair up by index, and that index also picks the group's translation key
     * and is passed to AdminSettingsPage, so both arrays must stay the same length.
     */
    private static final Glyph[] GROUPS = { Glyphs.PHONE, Glyphs.SPEAKER, Glyphs.CHAT, Glyphs.BLOCK, Glyphs.BIRD };
    private static final int[] COLORS = { 0xFF34C759, 0xFF3D8BFF, 0xFFFF9F0A, 0xFFFF4D5E, 0xFFFF5C9A };

    public AdminPage(PhoneScreen phone) {
        super(phone);
    }

    @Override
    protected void shown() {
        AdminClient.open();
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        int top = header(g, tr("isaacphone.admin.title").getString(), true);
        // The admin check comes before the loading check, so non-admins never see the loading
        // note.
        if (!PhoneClient.admin) {
            empty(g, Glyphs.SHIELD, "isaacphone.admin.denied", top, y + h);
            return;
        }
        if (loading(g, top)) return;
        int bottom = y + h;
        phone.clip(g, x, top, x + w, bottom);

        int start = top + 4 - scroll.at(), yy = start;

        // top group: the things an admin reaches for often
        skin.panel(g, x + 6, yy, x + w - 6, yy + ROW * 4, 9, false);
        link(g, yy, Glyphs.MEGAPHONE, 0xFFF0772E, tr("isaacphone.admin.announce").getString(), "", true,
                () -> phone.push(new AnnouncePage(phone)));
        yy += ROW;
        // the open-report count is worth seeing before you tap through
        String reports = AdminClient.reports.isEmpty() ? "" : String.valueOf(AdminClient.reports.size());
        link(g, yy, Glyphs.FLAG, 0xFFFF4D5E, tr("isaacphone.admin.reports").getString(), reports, true,
                () -> phone.push(new AdminReportsPage(phone)));
        yy += ROW;
        link(g, yy, Glyphs.PERSON, 0xFF3D8BFF, tr("isaacphone.admin.players").getString(),
                String.valueOf(online()), true, () -> phone.push(new AdminPlayersPage(phone)));
        yy += ROW;
        link(g, yy, Glyphs.SIREN, 0xFFE8384F, tr("isaacphone.admin.services").getString(),
                String.valueOf(AdminClient.services.size()), false, () -> phone.push(new AdminServicesPage(phone)));
        // The extra 7 pixels separate the first panel from the settings heading.
        yy += ROW + 7;

        Ui.text(g, tr("isaacphone.admin.settings"), x + 9, yy, skin.dim());
        yy += 11;
        // ROW * 5 + 20 is six rows because ROW is 20: the five groups plus the admins row.
        skin.panel(g, x + 6, yy, x + w - 6, yy + ROW * 5 + 20, 9, false);
        for (int i = 0; i < GROUPS.length; i++) {
            // An effectively final copy of i, which the push lambda can capture.
            int group = i;
            link(g, yy, GROUPS[i], COLORS[i], tr("isaacphone.admin.group." + i).getString(), "", true,
                    () -> phone.push(new AdminSettingsPage(phone, group)));
            yy += ROW;
        }
        AdminPacket.Setting admins = AdminClient.setting("admins");
        link(g, yy, Glyphs.SHIELD, 0xFF6F7C9E, tr("isaacphone.admin.admins").getString(),
                admins == null ? "" : String.valueOf(admins.list().size()), false,
                () -> phone.push(new AdminListPage(phone, "admins")));
        yy += ROW + 8;

        Component live = tr("isaacphone.admin.live");
        int pitch = Ui.line(live);
        for (var line : font.m_92923_(live, w - 16)) {
            g.m_280649_(font, line, x + 9, yy, skin.faint(), false);
            yy += pitch;
        }
        phone.unclip(g);
        // Adds 4 pixels of bottom padding to the scrollable height.
        scroll.content = yy + 4 - start;
        scroll.view = bottom - top;
        scroll.bar(g, skin, x + w - 3, top, bottom - top);
    }

    /**
     * Runs every frame because render calls it each time.
     */
    private static int online() {
        int n = 0;
        for (AdminPacket.Player p : AdminClient.players) if (PhoneClient.online(p.id())) n++;
        return n;
    }
}
