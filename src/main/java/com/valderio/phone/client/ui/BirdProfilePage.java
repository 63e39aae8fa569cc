/*
 * Profile page for one account: a header card with avatar, name, handle and join month, then that
 * account's posts, drawn through BirdList. shown asks BirdClient to load the author, and render
 * reads the shared BirdClient fields. The card comes from BirdClient.me when the account is your
 * own, otherwise from BirdClient.author, and only when the ids match. Posts are drawn only once
 * authorLoaded is set and authorId equals this account, so a list still held for a different
 * author is never shown here.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.BirdClient;
import com.valderio.phone.net.BirdPacket;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class BirdProfilePage extends BirdList {
    private final int account;

    public BirdProfilePage(PhoneScreen phone, int account) {
        super(phone);
        this.account = account;
    }

    private boolean mine() {
        return BirdClient.me != null && BirdClient.me.id() == account;
    }

    @Nullable
    private BirdPacket.Account card() {
        if (mine()) return BirdClient.me;
        var who = BirdClient.author;
        // The shared author slot may still hold an account opened earlier; a mismatched id counts
        // as not loaded yet.
        return who != null && who.id() == account ? who : null;
    }

    @Override
    protected void shown() {
        BirdClient.openAuthor(account);
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        var skin = skin();
        var who = card();
        // The header is drawn before the data arrives, with an empty title while loading.
        int top = header(g, who == null ? "" : who.name(), true);
        int cx = x + w / 2;

        if (who == null) {
            Ui.center(g, tr("isaacphone.bird.loading"), cx, top + 30, skin.faint());
            return;
        }

        // Official accounts without a photo get the service avatar.
        if (who.official() && who.photo() == 0) skin.serviceAvatar(g, cx - 18, top, 36, skin.page());
        else skin.birdAvatar(g, who.photo(), who.user(), cx - 18, top, 36, skin.page());

        int yy = top + 40;
        // Ten pixels are reserved for the official badge before the name is fitted, and the badge
        // is then placed 2 px after the fitted name.
        var name = fitted(who.name(), w - 12 - (who.official() ? 10 : 0));
        int nw = font.m_92852_(name) + (who.official() ? 9 : 0);
        Ui.text(g, name, cx - nw / 2, yy, skin.text());
        if (who.official()) skin.officialBadge(g, cx - nw / 2 + font.m_92852_(name) + 2, yy + 3.5f);
        Ui.center(g, Component.m_237113_(Ui.clip("@" + who.user(), w - 12)), cx, yy + 10, skin.dim());
        // The join time is stored as epoch milliseconds; it is shown as abbreviated month and year
        // in the system time zone, using the UI locale.
        var joined = DateTimeFormatter.ofPattern("MMM yyyy", Ui.locale())
                .format(Instant.ofEpochMilli(who.joined()).atZone(ZoneId.systemDefault()));
        var line = tr("isaacphone.bird.stats", joined).getString();
        Ui.center(g, Component.m_237113_(Ui.clip(line, w - 12)), cx, yy + 21, skin.faint());
        yy += 33;

        // Only your own profile gets the edit button, which opens the account page.
        if (mine()) {
            boolean edit = phone.hit(x + 6, yy, x + w - 6, yy + 16, () ->
                    phone.push(new BirdAccountPage(phone, false)));
            skin.panel(g, x + 6, yy, x + w - 6, yy + 16, 8, edit);
            fit(g, tr("isaacphone.bird.edit"), cx, yy + 4, w - 20, skin.text(), false);
            yy += 20;
        }
        g.m_280509_(x, yy + 2, x + w, yy + 3, skin.rule());
        int listTop = yy + 3;

        if (!BirdClient.authorLoaded || BirdClient.authorId != account) {
            Ui.center(g, tr("isaacphone.bird.loading"), cx, listTop + 12, skin.faint());
        } else if (BirdClient.authored.isEmpty()) {
            Ui.center(g, tr("isaacphone.bird.none"), cx, listTop + 12, skin.faint());
        } else {
            // The post list fills from below the rule down to the page bottom; authorMore and
            // moreAuthor let it request further posts.
            posts(g, BirdClient.authored, listTop, y + h, BirdClient.authorMore, BirdClient::moreAuthor);
        }
    }

    @Override
    protected void profile(BirdPacket.Post post) {
        // Opening the profile of this same account from one of its posts is ignored, so identical
        // pages don't stack.
        if (post.account() != account) super.profile(post);
    }
}
