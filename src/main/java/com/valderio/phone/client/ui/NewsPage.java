package com.valderio.phone.client.ui;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.NewsPacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The news app's reader: every story as a card, long text wrapped. Opening it marks the news
 *  seen; admins also get a delete button on each card, confirmed by a second click. */
public class NewsPage extends Page {
    private final Scroll listScroll = new Scroll();
    /**
     * Holds the id of the story awaiting a second click, or -1 for none, so a story with id -1
     * could never be armed.
     */
    private int armedDelete = -1;

    public NewsPage(PhoneScreen phone) { super(phone); }

    @Override protected void shown() { PhoneClient.seenNews(); }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        var s = skin();
        int top = header(g, tr("isaacphone.news.title").getString(), true);
        int bot = y + h;
        var news = PhoneClient.news;
        if (news.isEmpty()) { empty(g, Glyphs.MEGAPHONE, "isaacphone.news.empty", top, bot); return; }
        // This runs every frame, so stories arriving while the page is open are marked seen too.
        PhoneClient.seenNews();   // reading here counts

        // Each card's height comes from its wrapped lines; every line steps by Ui.line for its text.
        int off = listScroll.at();
        phone.clip(g, x, top, x + w, bot);
        int cy = top + 4 - off;
        boolean armedLive = false;
        for (var n : news) {
            var lines = font.m_92923_(Component.m_237113_(n.text()), w - 20);
            int ml = Ui.line(n.text());
            // The height is a 22px header, plus the wrapped lines, plus 8px padding. Three lines
            // at 9px give 57.
            int ch = 22 + lines.size() * ml + 8;
            // Only cards overlapping the viewport are drawn, but every height is added, so the
            // total content height stays right.
            if (cy + ch >= top && cy <= bot) armedLive |= card(g, n, lines, ml, cy, ch);
            cy += ch + 5;
        }
        phone.unclip(g);
        if (!armedLive) armedDelete = -1;   // disarm once the armed card is no longer hovered
        // Adding off back cancels the scroll shift, giving the full list height including the 5px
        // gaps.
        listScroll.content = cy + off - top;
        listScroll.view = bot - top;
        listScroll.bar(g, s, x + w - 3, top, bot - top);
    }

    /** One wrapped card; admins get a delete button while hovering it. Returns whether deletion is armed. */
    private boolean card(GuiGraphics g, NewsPacket.Item n, List<FormattedCharSequence> lines,
                         int ml, int cy, int ch) {
        var s = skin();
        s.panel(g, x + 6, cy, x + w - 6, cy + ch, 9f, false);
        s.newsIcon(g, x + 16, cy + 11, 12f);
        String from = n.from().isEmpty() ? tr("isaacphone.news.title").getString() : n.from();
        Component time = Component.m_237113_(Ui.brief(n.time()));
        int fit = w - 44 - font.m_92852_(time);
        Ui.text(g, Ui.bold(Ui.clip(from, fit)), x + 26, cy + 7, s.text());
        Ui.right(g, time, x + w - 11, cy + 7, s.dim());
        int ty = cy + 22;
        for (var line : lines) { g.m_280649_(font, line, x + 11, ty, s.text(), false); ty += ml; }
        if (PhoneClient.admin && phone.hover(x + 6, cy, x + w - 6, cy + ch)) {
            boolean armed = armedDelete == n.id();
            boolean hov = phone.hit(x + w - 24, cy + ch - 18, x + w - 8, cy + ch - 2, () -> {
                // The first click arms this story and shows a notice. Clicking another story moves
                // the arming to it instead of deleting.
                if (armedDelete != n.id()) { armedDelete = n.id(); phone.notice(tr("isaacphone.news.delete_sure")); return; }
                armedDelete = -1;
                PhoneClient.act(ActionPacket.Op.ADMIN_NEWS_DELETE, String.valueOf(n.id()));
            });
            s.iconChip(g, x + w - 16, cy + ch - 10, Glyphs.TRASH, armed, hov);
            // Armed only counts while this card is hovered, so moving off it lets render() disarm.
            return armed;
        }
        return false;
    }

    @Override protected boolean scrolled(double mx, double my, double delta) { listScroll.wheel(delta); return true; }
}
