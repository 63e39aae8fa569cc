/*
 * Lists the apps from PhoneClient.serverApps in one panel and reads that list again each frame.
 * Clicking a row pushes an AdminAppPage for that entry, and the extra row pushes a blank one. A
 * hint paragraph follows the panel, and the scroll bar is sized from the measured content height.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.AppsPacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The apps this server has built, and a way to build more. Each row shows
 * only the app's icon and name.
 */
public class AdminAppsPage extends AdminBase {

    /**
     * Caps the list: once eight apps exist, the "new app" row is no longer drawn.
     */
    private static final int MAX = 8;

    public AdminAppsPage(PhoneScreen phone) {
        super(phone);
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float pt) {
        PhoneSkin skin = skin();
        int top = header(g, tr("isaacphone.admin.apps").getString(), true);
        int bottom = y + h;
        List<AppsPacket.Entry> apps = PhoneClient.serverApps;

        phone.clip(g, x, top, x + w, bottom);
        int start = top + 4 - scroll.at();
        int yy = start;

        // The panel height includes the add row only while fewer than MAX apps exist.
        int rows = apps.size() + (apps.size() < MAX ? 1 : 0);
        skin.panel(g, x + 6, yy, x + w - 6, yy + 20 * rows, 9.0F, false);

        for (int i = 0; i < apps.size(); i++) {
            AppsPacket.Entry app = apps.get(i);
            // Each lambda captures its own entry, so a row opens the app it shows.
            boolean hot = phone.hit(x + 6, yy, x + w - 6, yy + 20,
                    () -> phone.push(new AdminAppPage(phone, app)));
            if (hot) skin.rowHover(g, x + 6, yy, x + w - 6, yy + 20);
            skin.appIcon(g, x + 17, yy + 10.0F, 13.0F, ServerIcons.color(app.color()),
                    ServerIcons.glyph(app.icon()));
            Ui.text(g, Ui.clip(app.name(), w - 52), x + 29, yy + 6, skin.text());

            Glyphs.NEXT.center(g, x + w - 13, yy + 10.0F, 7.0F, hot ? skin.text() : skin.faint());
            // The separator is skipped under the last row of the panel.
            if (i < rows - 1) skin.panelSeparator(g, x + 29, yy + 20 - 1, x + w - 6);
            yy += 20;
        }
        if (apps.size() < MAX) {
            boolean add = phone.hit(x + 6, yy, x + w - 6, yy + 20,
                    () -> phone.push(new AdminAppPage(phone, null)));
            if (add) skin.rowHover(g, x + 6, yy, x + w - 6, yy + 20);
            Glyphs.PLUS.center(g, x + 17, yy + 10.0F, 7.0F, add ? skin.accentHot() : skin.accent());
            Ui.text(g, Ui.clip(tr("isaacphone.admin.app_new").getString(), w - 40),
                    x + 29, yy + 6, add ? skin.accentHot() : skin.accent());
            yy += 20;
        }
        yy += 8;
        // paragraph returns the y below the text; four pixels of padding are added before the
        // content height is measured.
        yy = paragraph(g, tr("isaacphone.admin.apps_hint").getString(), 8, yy, skin.faint()) + 4;
        phone.unclip(g);
        // Both ends include the scroll offset, so the difference is the content height.
        scroll.content = yy - start;
        scroll.view = bottom - top;
        scroll.bar(g, skin, x + w - 3, top, bottom - top);
    }
}
