/*
 * Draws the admin list of services held in AdminClient.services as a scrollable page. Showing the
 * page calls AdminClient.open(), and render draws nothing past the header until loading() reports
 * done. A plus action pushes an AdminServicePage with an empty number, and each row pushes one for
 * that row's number. Rows are drawn first, and their total height then sets the scroll content
 * size for the next frame.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.Numbers;
import com.valderio.phone.client.AdminClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.AdminPacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** Lists every service; each opens a page of its own. */
public class AdminServicesPage extends AdminBase {

    /**
     * Height of one service row in pixels; with three services the shared panel spans 84 pixels
     * below the start.
     */
    private static final int TALL = 28;

    public AdminServicesPage(final PhoneScreen phone) { super(phone); }

    @Override protected void shown() { AdminClient.open(); }

    @Override protected void render(final GuiGraphics g, final int mouseX, final int mouseY,
                                    final float partialTick) {
        final PhoneSkin skin = skin();
        final int content = header(g, tr("isaacphone.admin.services").getString(), true);
        // Returns before the plus action and clipping are set up, so a loading page offers no add
        // button.
        if (loading(g, content)) return;
        // The empty number passed here sets this page apart from a row click, which passes the
        // service's own number.
        action(g, Glyphs.PLUS, 9, () -> phone.push(new AdminServicePage(phone, "")));

        final int view = y + h;
        final List<AdminPacket.Service> services = AdminClient.services;
        phone.clip(g, x, content, x + w, view);

        // The scroll offset shifts every row up, and start is kept so the content height can be
        // measured independently of scrolling.
        final int start = content + 4 - scroll.at();
        int yy = start;
        if (services.isEmpty()) {
            Ui.center(g, tr("isaacphone.admin.services.empty"), x + w / 2, yy + 14, skin.faint());
            yy += 32;
        } else {
            final int rows = services.size();
            // One panel sized for all rows is drawn before them, so each row paints on top of it.
            skin.panel(g, x + 6, yy, x + w - 6, yy + TALL * rows, 9, false);
            for (int i = 0; i < rows; i++) {
                service(g, yy, services.get(i));
                // Separators go only between rows, and they start at x + 33 to leave the avatar
                // column unbroken.
                if (i < rows - 1) skin.panelSeparator(g, x + 33, yy + TALL - 1, x + w - 6);
                yy += TALL;
            }
            yy += 8;
        }
        yy = paragraph(g, tr("isaacphone.admin.services.hint").getString(),
            12, yy, skin.faint());
        phone.unclip(g);

        // Content height is measured from start, plus 4 pixels of padding, so the scroll range
        // does not drift as the offset changes.
        scroll.content = yy + 4 - start;
        scroll.view = view - content;
        scroll.bar(g, skin, x + w - 3, content, view - content);
    }

    private void service(final GuiGraphics g, final int ry, final AdminPacket.Service current) {
        final PhoneSkin skin = skin();
        // The hit call both registers the click action and reports hovering, which drives the
        // highlight and the arrow colour.
        final boolean hot = phone.hit(x + 6, ry, x + w - 6, ry + TALL,
            () -> phone.push(new AdminServicePage(phone, current.number())));
        if (hot) skin.rowHover(g, x + 6, ry, x + w - 6, ry + TALL);

        skin.serviceAvatar(g, x + 10, ry + 5, 18, skin.page());
        Ui.text(g, Ui.bold(Ui.clip(current.name(), w - 56)), x + 33, ry + 5, skin.text());

        // A non-empty clash replaces the number and staff-count line with a short warning in the
        // negative colour.
        if (!current.clash().isEmpty()) {
            Ui.text(g, Ui.clip(tr("isaacphone.admin.clash_short",
                    Numbers.pretty(current.number())).getString(), w - 56),
                x + 33, ry + 16, skin.negative());
        } else {
            // Its number and its staff count.
            final String count = String.valueOf(current.staff().size());
            // The number is clipped to a width that also subtracts a font measure of the count,
            // leaving room for the glyph and count after it.
            final String at = Ui.clip(Numbers.pretty(current.number()),
                w - 70 - font.m_92895_(count));
            Ui.text(g, at, x + 33, ry + 16, skin.dim());
            final int person = x + 33 + 6 + font.m_92895_(at);
            Glyphs.PERSON.center(g, person + 3.5f, ry + 19.5f, 7, skin.dim());
            Ui.text(g, count, person + 9, ry + 16, skin.dim());
        }

        Glyphs.NEXT.center(g, x + w - 13, ry + 14, 7, hot ? skin.text() : skin.faint());
    }
}
