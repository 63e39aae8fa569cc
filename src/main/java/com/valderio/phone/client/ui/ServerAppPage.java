/*
 * Shows one app defined by the server, looked up by id on every frame so that changes from a sync
 * show up at once. The page lays out an icon, a wrapped title, a body panel and a column of
 * buttons inside a scrolled clip. Once all of that is drawn, it measures the content height for
 * the scroll bar. Pressing a button either sends an action to the server with the button's index,
 * or opens a link after a confirmation screen, parking the phone screen while that screen is up.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.AppsPacket;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.network.chat.Component;

/**
 * A server-defined app: its icon, title, description and buttons. A button
 * either runs an action on the server or opens a web link after confirmation.
 */
public class ServerAppPage extends Page {

    /**
     * Holds the server's app id and not the entry itself, so the page can detect when the app has
     * been removed.
     */
    private final int id;
    private final Scroll scroll = new Scroll();

    public ServerAppPage(PhoneScreen phone, int id) {
        super(phone);
        this.id = id;
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        AppsPacket.Entry app = PhoneClient.serverApp(id);
        int top = header(g, app == null ? "" : app.name(), true);
        int bottom = y + h;
        // A missing entry means the app is gone, so the page shows an empty state in place of
        // stale content.
        if (app == null) {
            empty(g, Glyphs.GRID, "isaacphone.apps.gone", top, bottom);
            return;
        }

        int x0 = x + 6;
        int x1 = x + w - 6;
        int off = scroll.at();
        // Taps are clipped to this area too, so buttons scrolled under the header cannot be
        // pressed.
        phone.clip(g, x, top, x + w, bottom);

        int ry = top + 4 - off;
        skin.appIcon(g, x + w / 2f, ry + 17, 30f, ServerIcons.color(app.color()), ServerIcons.glyph(app.icon()));
        ry += 38;

        if (!app.title().isEmpty()) {
            for (var line : font.m_92923_(Ui.bold(app.title()), w - 16)) {
                int lw = font.m_92724_(line);
                g.m_280649_(font, line, x + (w - lw) / 2, ry, skin.text(), false);
                // The advance uses the plain title's line height plus one pixel, not the bold
                // line's height.
                ry += Ui.line(app.title()) + 1;
            }
            ry += 4;
        }
        if (!app.body().isEmpty()) {
            int pitch = Ui.line(app.body());
            var lines = font.m_92923_(Component.m_237113_(app.body()), x1 - x0 - 14);
            // The panel adds 6 pixels of padding above and below the text, so three lines at a
            // pitch of 10 give a panel 42 pixels tall.
            int height = lines.size() * pitch + 12;
            skin.panel(g, x0, ry, x1, ry + height, 10f, false);
            int ty = ry + 6;
            for (var line : lines) {
                g.m_280649_(font, line, x0 + 7, ty, skin.text(), false);
                ty += pitch;
            }
            ry += height + 6;
        }

        for (int i = 0; i < app.buttons().size(); i++) {
            AppsPacket.Button b = app.buttons().get(i);
            // The index is copied into an effectively final local so the lambda captures this
            // button's position and not the loop variable.
            int index = i;
            boolean hot = phone.hit(x0, ry, x1, ry + 20, () -> press(app, b, index));
            skin.wideButton(g, x0, ry, x1, ry + 20, Component.m_237113_(b.label()), i == 0, hot);
            // A button that opens a link carries the globe mark.
            if (b.kind() == 2) {
                Glyphs.GLOBE.center(g, x1 - 10, ry + 10, 7f, i == 0 ? 0xFF141321 : skin.dim());
            }
            // Each button is 20 pixels tall with a 4-pixel gap, and the first one is drawn as the
            // primary style.
            ry += 24;
        }

        phone.unclip(g);
        // The content height is known only after drawing, so the scroll bounds always trail the
        // layout by one frame.
        scroll.content = ry + off - top;
        scroll.view = bottom - top;
        scroll.bar(g, skin, x + w - 3, top, bottom - top);
    }

    private void press(AppsPacket.Entry app, AppsPacket.Button b, int index) {
        if (b.kind() != 2) {
            // Both the app id and the button index are sent as strings, and the server resolves
            // which action to run.
            PhoneClient.act(ActionPacket.Op.APP_RUN, String.valueOf(app.id()), String.valueOf(index));
            phone.notice(tr("isaacphone.apps.sent"));
            return;
        }
        String url = b.value();
        // Only http and https links are offered, and any other value is ignored without notice.
        if (!url.startsWith("https://") && !url.startsWith("http://")) return;
        Minecraft mc = Minecraft.m_91087_();
        // Parking keeps the current page from being hidden when the confirm screen replaces the
        // phone.
        phone.park();
        mc.m_91152_(new ConfirmLinkScreen(open -> {
            if (open) Util.m_137581_().m_137646_(url);
            // Unparking restarts the open animation and clears any pending close before the phone
            // is shown again.
            phone.unpark();
            mc.m_91152_(phone);
        }, url, true));
    }

    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        // Every wheel event is consumed here, wherever the cursor is.
        scroll.wheel(delta);
        return true;
    }
}
