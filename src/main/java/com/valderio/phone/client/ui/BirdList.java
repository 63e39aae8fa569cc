package com.valderio.phone.client.ui;

import com.valderio.phone.client.BirdClient;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.Pictures;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.BirdPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

// •★ Bird — the shared post list ★•
//
// draws a wall of post cards: pinned highlight, avatars, a heart for likes and
// the moderation chips. the subclass loads the posts, this one draws them.
abstract class BirdList extends Page {

    /**
     * one scroll for the whole wall; the subclass reads it too.
     */
    protected final Scroll scroll = new Scroll();

    // every wrap and measurement that renders a post, worked out once. keyed by
    // the post id and checked against what changes it (the text, the image and
    // the pinned flag); the whole cache is dropped when the width or font changes.
    private record Layout(String text, boolean image, boolean pinned,
                          List<FormattedCharSequence> lines,
                          int pitch, int height, int picture, int actions, int shift) {}

    /**
     * entries are never removed as posts leave the list. Only a width or font change empties the
     * map.
     */
    private final Map<Integer, Layout> layouts = new HashMap<>();
    /**
     * starting at -1 makes the first layout call always reset the cache.
     */
    private int laidWidth = -1;
    private Font laidFont;

    /// the post whose moderation chip is armed. the first tap explains, the
    /// second on the same post commits; a frame where no visible card keeps it
    /// armed clears it.
    private int armed = -1;

    protected BirdList(PhoneScreen phone) {
        super(phone);
    }

    private int pictureHeight() {
        // the photo is three quarters of the inner width. For example, w = 200 gives round(165 ×
        // 0.75) = 124.
        return Math.round((w - 35) * 0.75f);
    }

    /// the measurements of one post, cached so frames do not re-wrap every post.
    private Layout layout(BirdPacket.Post post) {
        // the font is compared by identity, so any new font instance counts as a change.
        if (laidWidth != w || laidFont != font) {
            layouts.clear();
            laidWidth = w;
            laidFont = font;
        }
        Layout cached = layouts.get(post.id());
        // only the presence of an image is compared. A different image id reuses the layout, since
        // only its height matters here.
        if (cached != null && cached.text().equals(post.text())
                && cached.image() == post.image() > 0 && cached.pinned() == post.pinned()) {
            return cached;
        }
        // pinned cards get 14 px on top for the pinned banner and 4 px more at the bottom.
        int shift = post.pinned() ? 14 : 0;
        Component body = post.pinned()
                ? Component.m_237113_(post.text()).m_130940_(ChatFormatting.BOLD)
                : Component.m_237113_(post.text());
        List<FormattedCharSequence> lines =
                post.text().isEmpty() ? List.of() : font.m_92923_(body, w - 35);
        int pitch = Ui.line(post.text());
        // the 25 px covers the header rows. For example, two lines at a pitch of 9 with no photo
        // give 25 + 18 + 5 + 16 = 64 px.
        int yy = 25 + lines.size() * pitch;
        int picture = -1;
        if (post.image() > 0) {
            yy += lines.isEmpty() ? 0 : 3;
            picture = yy;
            yy += pictureHeight();
        }
        yy += 5;
        int actions = yy;
        yy += 16;
        Layout made = new Layout(post.text(), post.image() > 0, post.pinned(), lines,
                pitch, yy + shift + (shift > 0 ? 4 : 0), picture, actions, shift);
        layouts.put(post.id(), made);
        return made;
    }

    /// draw the wall, from top to bottom. the cards scroll as one; chrome stays put.
    /// a loading line rides at the tail while more can be fetched.
    protected void posts(GuiGraphics g, List<BirdPacket.Post> posts, int top, int bottom,
                         boolean more, Runnable loadMore) {
        PhoneSkin skin = skin();
        int total = 0;
        for (BirdPacket.Post p : posts) total += layout(p).height();
        // the extra 18 px leaves room for the loading line at the tail.
        scroll.content = total + (more ? 18 : 0);
        scroll.view = bottom - top;
        // the next page is asked for once the view comes within 60 pixels of the end.
        int off = scroll.at();
        // this fires on every frame while the condition holds, so the callback can run many times
        // until more turns false or the content grows.
        if (more && off + scroll.view >= scroll.content - 60) loadMore.run();

        phone.clip(g, x, top, x + w, bottom);
        int ry = top - off;
        boolean keep = false;
        for (BirdPacket.Post post : posts) {
            Layout l = layout(post);
            // only cards overlapping the view are drawn and hit-tested. An armed card scrolled out
            // of view returns nothing, which disarms it.
            if (ry + l.height() >= top && ry <= bottom) keep |= card(g, post, l, ry);
            ry += l.height();
        }
        if (more) Ui.center(g, tr("isaacphone.bird.loading"), x + w / 2, ry + 5, skin.faint());
        phone.unclip(g);

        // no visible card kept the armed chip this frame, so disarm it.
        if (!keep) armed = -1;
        scroll.bar(g, skin, x + w - 3, top, bottom - top);
    }

    /// one post, whole: header, body, photo, rail. the avatar opens the poster's
    /// page, the card opens the thread. returns whether it holds the armed
    /// moderation chip, so the caller can keep that state across frames.
    private boolean card(GuiGraphics g, BirdPacket.Post post, Layout l, int top) {
        PhoneSkin skin = skin();
        boolean mine = post.mine();
        // your own posts count as admin here, so they get delete instead of report.
        boolean admin = mine || PhoneClient.admin;
        boolean hot = phone.hover(x, top, x + w, top + l.height());
        phone.hit(x, top, x + w, top + l.height(), () -> phone.push(new BirdThreadPage(phone, post.id())));

        int ry = top + l.shift();
        if (post.pinned()) {
            Ui.round(g, x + 2, top + 2, x + w - 2, top + l.height() - 2, 8, 0x24E8384F);
            Glyphs.PIN.center(g, x + 12, top + 9, 7, -34179);
            Ui.text(g, Ui.clip(tr("isaacphone.bird.pinned").getString(), w - 30), x + 19, top + 5, -28783);
        }

        // header
        phone.hit(x + 4, ry + 2, x + 26, ry + 24, () -> profile(post));
        // official posts with no photo get the service avatar instead of the generated one.
        if (post.official() && post.photo() == 0) skin.serviceAvatar(g, x + 6, ry + 4, 18, skin.page());
        else skin.birdAvatar(g, post.photo(), post.user(), x + 6, ry + 4, 18, skin.page());
        String time = Ui.ago(post.time());
        int tw = font.m_92895_(time);
        // the name gives up room for the time and, on official posts, 10 px for the badge.
        Component name = fitted(post.name(), w - 42 - tw - (post.official() ? 10 : 0));
        Ui.text(g, name, x + 29, ry + 4, skin.text());
        if (post.official())
            skin.officialBadge(g, x + 31 + font.m_92852_(name), ry + 7.5f);
        Ui.right(g, Component.m_237113_(time), x + w - 6, ry + 4, skin.dim());
        Ui.text(g, Ui.clip("@" + post.user(), w - 36), x + 29, ry + 13, skin.dim());

        // body and photo. both were laid out once; only the offset changes here.
        int ty = ry + 25;
        for (FormattedCharSequence line : l.lines()) {
            g.m_280649_(font, line, x + 29, ty, skin.text(), false);
            ty += l.pitch();
        }
        if (l.picture() >= 0) {
            int py = ry + l.picture();
            skin.picture(g, x + 29, py, x + w - 6, py + pictureHeight(), Pictures.image(post.image()));
        }

        // rail: reply, like, and the moderation chip.
        int ay = ry + l.actions();
        boolean replyHot = phone.hit(x + 25, ay - 3, x + 52, ay + 11, () -> phone.push(new BirdThreadPage(phone, post.id())));
        Glyphs.REPLY.center(g, x + 33, ay + 4, 7, replyHot ? skin.text() : skin.dim());
        if (post.replies() > 0) Ui.text(g, String.valueOf(post.replies()), x + 40, ay, skin.dim());

        boolean likeHot = phone.hit(x + 56, ay - 3, x + 86, ay + 11, () -> BirdClient.like(post));
        skin.heart(g, x + 64, ay + 4, post.liked(), likeHot);
        if (post.likes() > 0)
            Ui.text(g, String.valueOf(post.likes()), x + 71, ay, post.liked() ? skin.bird() : skin.dim());

        // moderation controls show only while the card is hovered: delete for
        // your own posts or for admins, report otherwise. the first tap shows
        // a warning; only the second tap on the same post sends the packet.
        boolean keep = false;
        if (hot) {
            // sure marks the second tap, the one that commits. The chip draws highlighted while it
            // holds.
            boolean sure = armed == post.id();
            boolean chipHot = phone.hit(x + w - 20, ay - 3, x + w - 4, ay + 11, () -> {
                if (armed != post.id()) {
                    armed = post.id();
                    phone.notice(tr(admin ? "isaacphone.bird.delete_sure" : "isaacphone.chat.report_sure"));
                    return;
                }
                // disarmed before sending, so a further tap starts the warning over.
                armed = -1;
                PhoneClient.act(admin ? ActionPacket.Op.BIRD_DELETE : ActionPacket.Op.BIRD_REPORT,
                        String.valueOf(post.id()));
            });
            skin.iconChip(g, x + w - 12, ay + 4, admin ? Glyphs.TRASH : Glyphs.FLAG, sure, chipHot);
            keep = sure;

            // pinning is offered only on official top-level posts, to their
            // author or an admin.
            if (post.official() && post.parent() == 0 && (mine || PhoneClient.admin)) {
                boolean pinHot = phone.hit(x + w - 38, ay - 3, x + w - 22, ay + 11,
                        () -> PhoneClient.act(post.pinned() ? ActionPacket.Op.BIRD_UNPIN : ActionPacket.Op.BIRD_PIN,
                                String.valueOf(post.id())));
                skin.iconChip(g, x + w - 30, ay + 4, Glyphs.PIN, post.pinned(), pinHot);
            }
        }

        // pinned cards have their own rounded backdrop, so they skip the separator.
        if (!post.pinned()) skin.separator(g, x + 29, top + l.height() - 1, x + w);
        return keep;
    }

    /// open whoever posted this. subclasses may override it.
    protected void profile(BirdPacket.Post post) {
        phone.push(new BirdProfilePage(phone, post.account()));
    }

    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        scroll.wheel(delta);
        return true;
    }
}
