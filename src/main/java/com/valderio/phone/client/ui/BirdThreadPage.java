/*
 * Thread page: the first post in BirdClient.thread is shown as the main post, and each later entry
 * as a reply beneath it, with a reply bar at the bottom. shown asks BirdClient to open the thread
 * by id, and render draws from the shared thread list, showing a gone or loading message until the
 * data is there. The content scrolls within the area between the header and the reply bar. Replies
 * are sent against the id of the loaded main post rather than the id passed to the constructor.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.BirdClient;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.Pictures;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.server.Bird;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class BirdThreadPage extends Page {
    private final int post;
    private final Scroll scroll = new Scroll();
    private EditBox input;
    /**
     * Kept across init calls, since the input box is created anew each time and seeded from this.
     */
    private String draft = "";

    public BirdThreadPage(PhoneScreen phone, int post) {
        super(phone);
        this.post = post;
    }

    @Override
    protected void shown() {
        BirdClient.openThread(post);
    }

    @Override
    protected void init() {
        input = phone.field(x + 13, y + h - 16, w - 44, draft, Bird.MAX_TEXT);
        // Every edit is copied into draft, which render uses to decide the placeholder and whether
        // send is enabled.
        input.m_94151_(s -> draft = s);
    }

    private void reply() {
        String text = draft.trim();
        // Nothing is sent for blank text or before the thread has loaded, since the reply needs
        // the main post's id.
        if (text.isEmpty() || BirdClient.thread.isEmpty()) return;
        // The reply action carries the main post's id followed by 0.
        PhoneClient.act(ActionPacket.Op.BIRD_POST, BirdClient.thread.get(0).id() + ":0", text);
        input.m_94144_("");
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        var skin = skin();
        int top = header(g, tr("isaacphone.bird.thread").getString(), true);
        g.m_280509_(x, top - 1, x + w, top, skin.rule());
        int bottom = y + h - 24;

        // A deleted thread is checked first, so it shows the gone message even if old data is
        // still loaded.
        if (BirdClient.threadGone) {
            Ui.center(g, tr("isaacphone.bird.gone"), x + w / 2, (top + bottom) / 2 - 4, skin.faint());
            return;
        }
        if (!BirdClient.threadLoaded || BirdClient.thread.isEmpty()) {
            Ui.center(g, tr("isaacphone.bird.loading"), x + w / 2, (top + bottom) / 2 - 4, skin.faint());
            return;
        }

        var posts = BirdClient.thread;
        var main = posts.get(0);
        int off = scroll.at();
        phone.clip(g, x, top, x + w, bottom);

        // Content is laid out shifted up by the scroll offset. scroll.content = yy + off - top, at
        // the end, adds off back to get the full content height.
        int yy = top + 5 - off;
        // Tapping the main avatar opens the author's profile.
        phone.hit(x + 4, yy - 2, x + 28, yy + 22, () ->
                phone.push(new BirdProfilePage(phone, main.account())));
        skin.birdAvatar(g, main.photo(), main.user(), x + 6, yy, 20, skin.page());
        Ui.text(g, fitted(main.name(), w - 36), x + 31, yy + 1, skin.text());
        Ui.text(g, Ui.clip("@" + main.user(), w - 36), x + 31, yy + 11, skin.dim());
        yy += 26;

        // The line pitch comes from the post text and is used for every wrapped line of that post.
        int pitch = Ui.line(main.text());
        for (var line : font.m_92923_(Component.m_237113_(main.text()), w - 12)) {
            g.m_280649_(font, line, x + 6, yy, skin.text(), false);
            yy += pitch;
        }
        if (main.image() > 0) {
            var picture = Pictures.image(main.image());
            int pw = w - 12;
            // Until the picture is available, a 3:4 box is used; after that the height follows the
            // aspect ratio, capped at 110. With pw = 108, a 400×300 image gives 81, and a 200×400
            // image gives 216, capped to 110.
            int ph = picture == null ? Math.round(pw * 0.75f)
                    : Math.min(Math.round((float) (pw * picture.height()) / picture.width()), 110);
            yy += 3;
            skin.picture(g, x + 6, yy, x + 6 + pw, yy + ph, picture);
            yy += ph;
        }
        yy += 4;
        // When Ui.brief and Ui.clock give the same string, only the clock time is shown; otherwise
        // the Ui.when text comes before it.
        String when = Ui.brief(main.time()).equals(Ui.clock(main.time())) ? Ui.clock(main.time())
                : Ui.when(main.time()).getString() + " " + Ui.clock(main.time());
        Ui.text(g, Ui.clip(when, w - 12), x + 6, yy, skin.dim());
        yy += 12;
        skin.separator(g, x + 6, yy, x + w - 6);
        yy += 5;
        // The like area covers both the heart and the count.
        boolean like = phone.hit(x + 4, yy - 3, x + 44, yy + 11, () -> BirdClient.like(main));
        skin.heart(g, x + 12, yy + 4, main.liked(), like);
        Ui.text(g, String.valueOf(main.likes()), x + 19, yy,
                main.liked() ? skin.bird() : skin.dim());
        Glyphs.REPLY.center(g, x + 52, yy + 4, 7, skin.dim());
        Ui.text(g, String.valueOf(main.replies()), x + 59, yy, skin.dim());
        yy += 13;
        skin.separator(g, x, yy, x + w);
        yy += 4;

        for (int i = 1; i < posts.size(); i++) {
            var reply = posts.get(i);
            int start = yy;
            phone.hit(x + 4, yy, x + 22, yy + 18, () ->
                    phone.push(new BirdProfilePage(phone, reply.account())));
            skin.birdAvatar(g, reply.photo(), reply.user(), x + 6, yy + 1, 14, skin.page());
            var ago = Ui.ago(reply.time());
            // The name is narrowed by the width of the relative time so that the two don't overlap
            // on the row.
            Ui.text(g, fitted(reply.name(), w - 36 - font.m_92895_(ago)), x + 25, yy + 1, skin.text());
            Ui.right(g, Component.m_237113_(ago), x + w - 6, yy + 1, skin.dim());
            yy += 11;
            pitch = Ui.line(reply.text());
            for (var line : font.m_92923_(Component.m_237113_(reply.text()), w - 31)) {
                g.m_280649_(font, line, x + 25, yy, skin.text(), false);
                yy += pitch;
            }
            // Each reply row is at least 18 px tall so the avatar fits, plus a 5 px gap before the
            // next row.
            yy = Math.max(yy, start + 18) + 5;
            skin.separator(g, x + 25, yy - 3, x + w);
        }

        phone.unclip(g);
        scroll.content = yy + off - top;
        scroll.view = bottom - top;
        // The scroll bar uses the sizes just computed, so it matches this frame's layout.
        scroll.bar(g, skin, x + w - 3, top, bottom - top);

        // Reply bar with its send button.
        int iy = y + h - 21;
        skin.inputBar(g, x + 6, iy, x + w - 26, iy + 17);
        if (draft.isEmpty()) {
            Ui.text(g, Ui.clip(tr("isaacphone.bird.reply").getString(), w - 44),
                    x + 14, iy + 5, skin.faint());
        }
        boolean can = !draft.isBlank();
        // The send region is registered only when the draft has non-blank text.
        boolean hot = can && phone.hit(x + w - 24, iy - 2, x + w, iy + 19, this::reply);
        skin.send(g, x + w - 14, iy + 8.5f, can, hot);
    }

    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        scroll.wheel(delta);
        return true;
    }

    @Override
    protected boolean key(int key, int scan, int mods) {
        // Either of these two key codes sends the reply and consumes the key; all other keys are
        // passed on.
        if (key == 257 || key == 335) {
            reply();
            return true;
        }
        return false;
    }
}
