/*
 * Draws the inbox each frame from PhoneClient.convos and PhoneClient.news, with every row 30 px
 * tall. When news exists the news row takes the first slot and conversations follow below it, all
 * shifted by the scroll offset. Click areas are registered through phone.hit while drawing, so
 * they are rebuilt on every render. The two-click delete keeps the armed thread id across frames
 * and drops it once the cursor leaves that row. Wheel input only moves the scroll, and the next
 * render reads it.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.NewsPacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The inbox: the news row first, conversations below. */
public class ChatsPage extends Page {
    /**
     * Each render overwrites content and view before calling at(), so the offset always reflects
     * the current list length.
     */
    private final Scroll scroll = new Scroll();
    /**
     * Thread id of the row whose delete chip was clicked once; null while nothing is armed.
     */
    @Nullable
    private String armed;

    public ChatsPage(PhoneScreen phone) {
        super(phone);
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float pt) {
        PhoneSkin skin = skin();
        int top = header(g, tr("isaacphone.chats.title").getString(), true);
        action(g, Glyphs.COMPOSE, 10, () -> phone.push(new ComposePage(phone)));

        List<PhoneClient.Convo> list = PhoneClient.convos;
        int bottom = y + h;
        boolean showNews = !PhoneClient.news.isEmpty();
        // With no conversations and no news, a placeholder replaces the list and no scroll bar is
        // drawn.
        if (list.isEmpty() && !showNews) {
            empty(g, Glyphs.CHAT, "isaacphone.chats.empty", top, bottom);
            return;
        }

        int rowH = 30;
        // The news row pushes every conversation down one row; with news and three conversations,
        // content = 30 + 3 * 30 = 120.
        int inset = showNews ? rowH : 0;
        scroll.content = inset + list.size() * rowH;
        scroll.view = bottom - top;
        int offset = scroll.at();
        boolean overDelete = false;

        phone.clip(g, x, top, x + w, bottom);
        // The news row scrolls with the list and draws its divider only when conversations follow
        // it.
        if (showNews) news(g, top - offset, rowH, !list.isEmpty());
        for (int i = 0; i < list.size(); i++) {
            int ry = top + inset + i * rowH - offset;
            // Rows entirely outside the view are skipped; with top 40, a row at ry 5 ends at 35
            // and is not drawn.
            if (ry + rowH < top || ry > bottom) continue;

            var c = list.get(i);
            String label = PhoneClient.name(c.thread, c.label);
            boolean hover = phone.hover(x, ry, x + w, ry + rowH);
            // Accumulated over all rows, so the armed state survives only while its own row is
            // hovered.
            overDelete |= hover && c.thread.equals(armed);

            Component del = tr(c.thread.equals(armed) ? "isaacphone.chats.sure" : "isaacphone.chats.delete");
            // Left edge of the delete chip: the label width plus 13 px in from the right edge, so
            // the wider confirm label moves the chip left.
            int dl = x + w - 13 - font.m_92852_(del);

            // While hovered, the row opens the chat everywhere left of the delete chip.
            phone.hit(x, ry, hover ? dl : x + w, ry + rowH, () -> phone.push(new ChatPage(phone, c.thread)));
            int bg = skin.page();
            if (hover) skin.rowHover(g, x, ry, x + w, ry + rowH);
            skin.threadAvatar(g, c.thread, c.id, label, x + 6, ry + 4, 22, bg);

            boolean unread = c.unread > 0;
            Component when = Ui.when(c.time);
            // While hovered, the name may run up to the delete chip; otherwise it stops 8 px
            // before the timestamp.
            int room = hover ? dl - x - 37 : w - 36 - font.m_92852_(when) - 8;
            Component name = unread
                    ? Ui.bold(Ui.clip(label, room - 6))
                    : Component.m_237113_(Ui.clip(label, room));
            Ui.text(g, name, x + 33, ry + 6, skin.text());
            // Someone typing outranks the last preview. A group says who is typing.
            var at = PhoneClient.typingIn(c.thread);
            String sub;
            if (at == null) {
                sub = PhoneClient.preview(c);
            } else if (c.group()) {
                @SuppressWarnings("null") String who = PhoneClient.name(at.number(), at.label());
                sub = tr("isaacphone.chat.typing_who", who).getString();
            } else {
                sub = tr("isaacphone.chat.typing").getString();
            }
            // Colour priority for the second line: typing uses the accent, then unread uses the
            // main text colour, else dim.
            int subColor = at != null ? skin.accent() : unread ? skin.text() : skin.dim();
            // Without hover, unread rows reserve 18 px on the right for the badge instead of 6.
            Ui.text(g, Ui.clip(sub, hover ? dl - x - 37 : w - 36 - (unread ? 18 : 6)),
                    x + 33, ry + 17, subColor);
            if (hover) {
                // Hover swaps the time for the row's delete chip; a second click confirms.
                boolean sure = c.thread.equals(armed);
                // The callback re-reads armed when clicked rather than using sure, so the state at
                // click time decides between arming and sending CLEAR.
                boolean hot = phone.hit(dl, ry + 6, x + w - 4, ry + rowH - 6, () -> {
                    if (c.thread.equals(armed)) {
                        PhoneClient.act(ActionPacket.Op.CLEAR, c.thread);
                        armed = null;
                    } else {
                        armed = c.thread;
                    }
                });
                skin.chip(g, dl, ry + 7, x + w - 5, ry + rowH - 7, sure, hot);
                Ui.center(g, del, (dl + x + w - 5) / 2, ry + 11, skin.chipText(sure));
            } else {
                Ui.right(g, when, x + w - 6, ry + 6, unread ? skin.accent() : skin.dim());
                if (unread) skin.badge(g, x + w - 11, ry + 21, c.unread, true);
            }
            // No separator under the last conversation.
            if (i < list.size() - 1) skin.separator(g, x + 33, ry + rowH - 1, x + w);
        }
        phone.unclip(g);

        // Disarm once the cursor is no longer over the armed row.
        if (!overDelete) armed = null;
        // Drawn after unclip so the bar is not cut off by the list's clip rectangle.
        scroll.bar(g, skin, x + w - 3, top, bottom - top);
    }

    /** The news row. It is not a conversation, so it carries no delete chip. */
    private void news(GuiGraphics g, int ry, int rowH, boolean divider) {
        var skin = skin();
        NewsPacket.Item it = PhoneClient.news.get(0);
        boolean hot = phone.hit(x, ry, x + w, ry + rowH, () -> phone.push(new NewsPage(phone)));
        if (hot) skin.rowHover(g, x, ry, x + w, ry + rowH);
        skin.newsIcon(g, x + 17, ry + 15, 22);

        boolean unread = PhoneClient.newsUnseen > 0;
        Component when = Ui.when(it.time());
        String name = tr("isaacphone.news.title").getString();
        int room = w - 36 - font.m_92852_(when) - 8;
        Ui.text(g, unread
                ? Ui.bold(Ui.clip(name, room - 6))
                : Component.m_237113_(Ui.clip(name, room)), x + 33, ry + 6, skin.text());
        // An item with an empty sender is previewed as its bare text; otherwise the line reads
        // "sender: text".
        String preview = it.from().isEmpty() ? it.text() : it.from() + ": " + it.text();
        Ui.text(g, Ui.clip(preview, w - 36 - (unread ? 18 : 6)), x + 33, ry + 17,
                unread ? skin.text() : skin.dim());

        Ui.right(g, when, x + w - 6, ry + 6, unread ? skin.accent() : skin.dim());
        if (unread) skin.badge(g, x + w - 11, ry + 21, PhoneClient.newsUnseen, true);
        if (divider) skin.separator(g, x + 33, ry + rowH - 1, x + w);
    }

    @Override
    protected boolean scrolled(double mx, double my, double dy) {
        // Always consumes the wheel event; the clamped offset shows on the next render.
        scroll.wheel(dy);
        return true;
    }
}
