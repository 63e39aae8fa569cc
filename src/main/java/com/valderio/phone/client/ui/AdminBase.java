package com.valderio.phone.client.ui;

import com.valderio.phone.Numbers;
import com.valderio.phone.client.AdminClient;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.AdminPacket;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Shared layout for the admin rows and the setting pages. */
abstract class AdminBase extends Page {

    /**
     * Height of one link row; panels are sized as ROW times their row count.
     */
    protected static final int ROW = 20;
    protected final Scroll scroll = new Scroll();

    protected AdminBase(PhoneScreen phone) {
        super(phone);
    }

    // setting copy comes from the language file, keyed by the setting's key

    protected String label(String key) {
        return tr("isaacphone.admin.setting." + key).getString();
    }

    protected String hint(String key) {
        return tr("isaacphone.admin.setting." + key + ".hint").getString();
    }

    /** Wrap {@code text} to at most {@code most} lines. */
    protected List<FormattedCharSequence> lines(String text, int room, int most) {
        // Lines past `most` are dropped, not ellipsized.
        var all = font.m_92923_(Component.m_237113_(text), room);
        return all.size() > most ? all.subList(0, most) : all;
    }

    /** Draws wrapped text, returning the y it ran to. */
    protected int paragraph(GuiGraphics g, String text, int most, int ty, int color) {
        // Every line advances by the pitch of the whole text, not a per-line pitch.
        int pitch = Ui.line(text);
        for (var line : lines(text, w - 16, most)) {
            g.m_280649_(font, line, x + 9, ty, color, false);
            ty += pitch;
        }
        return ty;
    }

    // ---- the setting rows ----

    /** A linked row with a leading icon. Rows with line=true draw a separator under them. */
    protected void link(GuiGraphics g, int ry, Glyph glyph, int color, String label, String value,
                        boolean line, Runnable run) {
        PhoneSkin skin = skin();
        boolean hot = phone.hit(x + 6, ry, x + w - 6, ry + ROW, run);
        if (hot) skin.rowHover(g, x + 6, ry, x + w - 6, ry + ROW);
        skin.settingIcon(g, glyph, color, x + 17, ry + ROW / 2F);
        // clip both columns so they can never collide, whatever the language
        int vw = value.isEmpty() ? 0 : Math.min(this.font.m_92895_(value), 40) + 4;
        Ui.text(g, Ui.clip(label, w - 52 - vw), x + 29, ry + 6, skin.text());
        if (!value.isEmpty()) Ui.right(g, Component.m_237113_(Ui.clip(value, 40)), x + w - 20, ry + 6, skin.dim());
        Glyphs.NEXT.center(g, x + w - 13, ry + ROW / 2F, 7, hot ? skin.text() : skin.faint());
        if (line) skin.panelSeparator(g, x + 29, ry + ROW - 1, x + w - 6);
    }

    /**
     * Kind 0 shows no value, kind 1 shows the number, and any other kind shows the list's size.
     */
    private String value(AdminPacket.Setting s) {
        return switch (s.kind()) {
            case AdminPacket.TOGGLE -> "";
            case AdminPacket.NUMBER -> String.valueOf(s.value());
            default -> String.valueOf(s.list().size());
        };
    }

    /** Pixels the value and chevron take up at x + w - 12, so the label never runs under them. */
    private int control(AdminPacket.Setting s) {
        // height() and setting() both size the label against this width; if they differ, the drawn
        // text stops matching the row height.
        return s.kind() == AdminPacket.TOGGLE ? 28 : this.font.m_92895_(value(s)) + 20;
    }

    /** Rows grow with their copy, so translating "what this does" wraps rather than overlapping. */
    protected int height(AdminPacket.Setting s) {
        String label = label(s.key());
        String hint = hint(s.key());
        int labels = lines(label, w - 24 - control(s), 2).size();
        int hints = lines(hint, w - 24, 2).size();
        // Label pitch never drops below 10. For example, two label lines and one hint line at
        // pitch 9 give 9 + 20 + 9 = 38.
        return 9 + labels * Math.max(10, Ui.line(label)) + hints * Ui.line(hint);
    }

    protected void setting(GuiGraphics g, int ry, AdminPacket.Setting s, boolean line) {
        PhoneSkin skin = skin();
        int rh = height(s);
        // Kind picks the tap action the same way value() picks the text: 0 flips in place, 1 opens
        // the number page, and the rest open the list page.
        Runnable run = switch (s.kind()) {
            case AdminPacket.TOGGLE -> () -> flip(s);
            case AdminPacket.NUMBER -> () -> phone.push(new AdminNumberPage(phone, s.key()));
            default -> () -> phone.push(new AdminListPage(phone, s.key()));
        };
        boolean hot = phone.hit(x + 6, ry, x + w - 6, ry + rh, run);
        if (hot) skin.rowHover(g, x + 6, ry, x + w - 6, ry + rh);

        // 5 px above the text; with the 4 px left below, this matches the 9 added in height().
        int ty = ry + 5;
        String label = label(s.key());
        int pitch = Math.max(10, Ui.line(label));
        for (var l : lines(label, w - 24 - control(s), 2)) {
            g.m_280649_(font, l, x + 12, ty, skin.text(), false);
            ty += pitch;
        }
        String hint = hint(s.key());
        pitch = Ui.line(hint);
        for (var l : lines(hint, w - 24, 2)) {
            g.m_280649_(font, l, x + 12, ty, skin.faint(), false);
            ty += pitch;
        }
        int right = x + w - 12;
        if (s.kind() == AdminPacket.TOGGLE) {
            skin.toggle(g, right - 20, ry + 4, s.value() != 0);
        } else {
            Ui.right(g, Component.m_237113_(value(s)), right - 9, ry + 5, skin.dim());
            Glyphs.NEXT.center(g, right - 1, ry + 9, 7, hot ? skin.text() : skin.faint());
        }
        if (line) skin.panelSeparator(g, x + 12, ry + rh - 1, x + w - 6);
    }

    /** Apply locally at once -- the client must not see an old value while the server catches up. */
    private void flip(AdminPacket.Setting s) {
        // Any nonzero value counts as on, so the flip always lands on 0 or 1.
        boolean on = s.value() == 0;
        // If s is no longer in the list, only the local update is skipped; the request still goes
        // out.
        int at = AdminClient.settings.indexOf(s);
        if (at >= 0) AdminClient.settings.set(at, new AdminPacket.Setting(s.key(), s.group(), s.kind(),
                on ? 1 : 0, s.min(), s.max(), s.list()));
        PhoneClient.act(ActionPacket.Op.ADMIN_SET, s.key(), String.valueOf(on));
    }

    // ---- the people rows ----

    protected static boolean matches(AdminPacket.Player p, String query) {
        // A blank query matches everyone. The number check is skipped when cleaning leaves
        // nothing, because contains("") would match every number.
        String q = query.trim().toLowerCase(Locale.ROOT);
        return q.isEmpty() || p.name().toLowerCase(Locale.ROOT).contains(q)
                || (!Numbers.clean(q).isEmpty() && p.number().contains(Numbers.clean(q)));
    }

    protected void person(GuiGraphics g, int ry, int rh, AdminPacket.Player p, int room) {
        PhoneSkin skin = skin();
        boolean online = PhoneClient.online(p.id());
        // Centres the 18 px avatar vertically; a row of 28 gives ay = ry + 5.
        int ay = ry + (rh - 18) / 2;
        skin.avatar(g, p.id(), p.name(), x + 6, ay, 18, skin.page());
        if (online) skin.online(g, x + 21, ay + 15, 2, skin.page());
        Ui.text(g, Ui.clip(p.name(), room), x + 29, ry + rh / 2 - 9, skin.text());
        // offline players with a last-seen time show it; everyone else shows their number
        String sub = !online && p.seen() > 0 ? tr("isaacphone.admin.seen", Ui.ago(p.seen())).getString()
                : Numbers.pretty(p.number());
        // The subline gets 14 px more room than the name.
        Ui.text(g, Ui.clip(sub, room + 14), x + 29, ry + rh / 2 + 1, skin.dim());
    }

    // ---- shared bits ----

    /** Draws the search box and returns the y after it. */
    protected int search(GuiGraphics g, int top, EditBox box, String query) {
        PhoneSkin skin = skin();
        skin.field(g, x + 7, top + 2, x + w - 7, top + 18, box.m_93696_());
        if (query.isEmpty()) Ui.text(g, Ui.clip(tr("isaacphone.admin.search").getString(), w - 26), x + 13, top + 7, skin.faint());
        // The box spans top + 2 to top + 18, and 22 leaves a 4 px gap under it.
        return top + 22;
    }

    /** Draws the loading note while the first list is on its way. */
    protected boolean loading(GuiGraphics g, int top) {
        if (AdminClient.loaded) return false;
        Ui.center(g, tr("isaacphone.bird.loading"), x + w / 2, (top + y + h) / 2 - 4, skin().faint());
        return true;
    }

    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        // Always consumes the wheel, even when there is nothing to scroll.
        scroll.wheel(delta);
        return true;
    }
}
