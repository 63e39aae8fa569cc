package com.valderio.phone.client.ui;

import com.valderio.phone.client.BirdClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.BirdPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

// •★ Bird ★•
//
// the timeline: scroll, compose, post.
public class BirdPage extends BirdList {

    public BirdPage(PhoneScreen phone) {
        super(phone);
    }

    /// bird gates on an account. without one there is a handle to make first.
    public static Page open(PhoneScreen phone) {
        // this is the only place that opens the account page with fresh set to true.
        return BirdClient.me == null ? new BirdAccountPage(phone, true) : new BirdPage(phone);
    }

    @Override
    protected void shown() {
        // watching stays true only between shown and hidden. The feed is reopened each time the
        // page shows.
        BirdClient.watching = true;
        BirdClient.openFeed();
    }

    @Override
    protected void hidden() {
        BirdClient.watching = false;
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();

        // header
        boolean back = phone.hit(x, y, x + 24, y + 20, phone::back);
        skin.back(g, x + 7, y + 5, back);
        Glyphs.BIRD.center(g, x + w / 2f, y + 10, 11, skin.bird());
        action(g, Glyphs.COMPOSE, 10, () -> phone.push(new BirdPostPage(phone)));

        // your own avatar, top right, opens your profile.
        BirdPacket.Account me = BirdClient.me;
        if (me != null) {
            boolean profile = phone.hit(x + w - 42, y, x + w - 24, y + 20, () -> phone.push(new BirdProfilePage(phone, me.id())));
            skin.birdAvatar(g, me.photo(), me.user(), x + w - 40, y + 3, 14, skin.page());
            if (profile) Ui.ring(g, x + w - 33, y + 10, 8.5f, 7.6f, skin.accent());
        }

        int top = y + 20;
        g.m_280509_(x, top - 1, x + w, top, skin.rule());
        int bottom = y + h;

        // until the first feed arrives, only the loading line is drawn, with no cards and no
        // scroll.
        if (!BirdClient.feedLoaded) {
            Ui.center(g, tr("isaacphone.bird.loading"), x + w / 2, (top + bottom) / 2 - 4, skin.faint());
            return;
        }

        if (BirdClient.feed.isEmpty()) {
            empty(g, Glyphs.BIRD, "isaacphone.bird.empty", top, bottom);
        } else {
            posts(g, BirdClient.feed, top, bottom, BirdClient.feedMore, BirdClient::more);

            // the fresh chip: posts that landed while scrolled away from the top.
            // tap to roll back to the top and take them in.
            if (BirdClient.fresh > 0 && scroll.at() > 12) {
                Component label = tr("isaacphone.bird.fresh", BirdClient.fresh);
                int cw = font.m_92852_(label) + 16;
                int cx = x + (w - cw) / 2;
                boolean chip = phone.hit(cx, top + 4, cx + cw, top + 18, () -> { scroll.top(); BirdClient.fresh = 0; });
                skin.chip(g, cx, top + 4, cx + cw, top + 18, false, chip);
                Ui.center(g, label, x + w / 2, top + 7, skin.text());
            }

            // once you are at the top again the marker has nothing left to say.
            if (scroll.at() <= 12) BirdClient.fresh = 0;
        }

    }
}
