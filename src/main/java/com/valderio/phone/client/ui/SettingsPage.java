/*
 * Draws a scrollable settings list every frame by walking a y cursor down the page: the player's
 * number, then four panels of rows, then the skin's signature. Each row registers its full width
 * with phone.hit together with the Runnable to run, and uses the returned flag only for its hover
 * highlight. Most actions write a ClientConfig value and call ClientConfig.SPEC.save() at once.
 * The content height is measured from the cursor after drawing and handed to the Scroll.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.Numbers;
import com.valderio.phone.client.ClientConfig;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.PhoneLang;
import com.valderio.phone.client.Tones;
import com.valderio.phone.net.ActionPacket;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Settings: a number card, the grouped preference toggles, and the skin's signature. */
public class SettingsPage extends Page {
    /**
     * Heights in pixels: a preference row, the plain number row, the dashboard number card, and
     * the gap under that card.
     */
    private static final int ROW = 20, NUMBER = 28, CARD = 34, GAP = 7;
    private final Scroll scroll = new Scroll();

    public SettingsPage(PhoneScreen phone) { super(phone); }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float pt) {
        var s = skin();
        int top = header(g, tr("isaacphone.settings.title").getString(), true);
        int bottom = y + h;
        phone.clip(g, x, top, x + w, bottom);
        // The cursor starts shifted up by the scroll offset, so every row moves together; the
        // content height later comes from ry - start and does not depend on the offset.
        int start = top + 4 - scroll.at(), ry = start;

        // The player's number: a card to tap-copy on the dashboard, a plain row elsewhere.
        Runnable copy = () -> {
            Minecraft.m_91087_().f_91068_.m_90911_(Numbers.pretty(PhoneClient.number));
            phone.notice(tr("isaacphone.notice.copied"));
        };
        // Both branches leave ry at the top of a panel already sized for the four preference rows;
        // in the plain skin that panel also holds the number row, so it is NUMBER + 4 * ROW = 108
        // pixels tall.
        if (s.dashboard()) {
            boolean hot = phone.hit(x + 6, ry, x + w - 6, ry + CARD, copy);
            s.numberCard(g, x + 6, ry, x + w - 6, ry + CARD, tr("isaacphone.settings.number"),
                    Numbers.pretty(PhoneClient.number), hot);
            ry += CARD + GAP;
            s.panel(g, x + 6, ry, x + w - 6, ry + 4 * ROW, 9, false);
        } else {
            s.panel(g, x + 6, ry, x + w - 6, ry + NUMBER + 4 * ROW, 9, false);
            boolean hot = phone.hit(x + 6, ry, x + w - 6, ry + NUMBER, copy);
            if (hot) s.rowHover(g, x + 6, ry, x + w - 6, ry + NUMBER);
            s.settingIcon(g, Glyphs.HASH, 0xFF34C759, x + 17, ry + 14);
            Ui.text(g, tr("isaacphone.settings.number"), x + 29, ry + 5, s.dim());
            Ui.text(g, Ui.bold(Numbers.pretty(PhoneClient.number)), x + 29, ry + 16, s.text());
            s.panelSeparator(g, x + 29, ry + NUMBER - 1, x + w - 6);
            ry += NUMBER;
        }

        // Preferences (saved immediately).
        int tone = ClientConfig.RINGTONE.get();
        value(g, ry, Glyphs.BELL, 0xFFFF3B5C, "isaacphone.settings.ringtone",
                tr(s.sounds().ringtoneKey(tone)).getString(), true, () -> {
                    // Reads the stored value afresh and cycles through three ringtones, so 2 wraps
                    // to 0; the new index is saved before it is passed to Tones.ringtone.
                    int next = (ClientConfig.RINGTONE.get() + 1) % 3;
                    ClientConfig.RINGTONE.set(next);
                    ClientConfig.SPEC.save();
                    Tones.ringtone(next);
                });
        ry += ROW;
        toggle(g, ry, Glyphs.SPEAKER, 0xFF30B0C7, "isaacphone.settings.realistic", ClientConfig.REALISTIC.get(), true, () -> {
            ClientConfig.REALISTIC.set(!ClientConfig.REALISTIC.get()); ClientConfig.SPEC.save(); });
        ry += ROW;
        value(g, ry, Glyphs.GLOBE, 0xFF3D8BFF, "isaacphone.settings.language", language(), true, () -> {
            // indexOf gives -1 for a stored language missing from the list, and (-1 + 1) % size
            // then lands on the first entry instead of failing.
            int at = ClientConfig.LANGUAGES.indexOf(ClientConfig.LANGUAGE.get());
            ClientConfig.LANGUAGE.set(ClientConfig.LANGUAGES.get((at + 1) % ClientConfig.LANGUAGES.size()));
            ClientConfig.SPEC.save();
        });
        ry += ROW;
        toggle(g, ry, Glyphs.LETTERS, 0xFFE8912E, "isaacphone.settings.font", ClientConfig.MALI.get(), false, () -> {
            // The only row whose action also calls phone.refresh() after saving.
            ClientConfig.MALI.set(!ClientConfig.MALI.get()); ClientConfig.SPEC.save(); phone.refresh(); });
        ry += ROW + 7;

        // The profile-photo row exists only when PhoneClient.images is set, so this panel is one
        // or two rows tall.
        int personal = PhoneClient.images ? 2 : 1;
        s.panel(g, x + 6, ry, x + w - 6, ry + personal * ROW, 9, false);
        if (PhoneClient.images) {
            link(g, ry, Glyphs.PERSON, 0xFFFF5C9A, "isaacphone.settings.photo", false, true,
                    () -> phone.push(new ProfilePhotoPage(phone)));
            ry += ROW;
        }
        link(g, ry, Glyphs.PHOTO, 0xFF19B5C9, "isaacphone.settings.wallpaper", false, false,
                () -> phone.push(new WallpaperPage(phone)));
        ry += ROW + 7;

        s.panel(g, x + 6, ry, x + w - 6, ry + 4 * ROW, 9, false);
        toggle(g, ry, Glyphs.BELL_OFF, 0xFFFF5E7A, "isaacphone.settings.silent", ClientConfig.SILENT.get(), true, () -> {
            ClientConfig.SILENT.set(!ClientConfig.SILENT.get()); ClientConfig.SPEC.save(); });
        ry += ROW;
        link(g, ry, Glyphs.MOON, 0xFF8E5CF7, "isaacphone.settings.dnd", ClientConfig.DND.get(), true,
                () -> phone.push(new DndPage(phone)));
        ry += ROW;
        toggle(g, ry, Glyphs.CHAT, 0xFFFF9F0A, "isaacphone.settings.popups", ClientConfig.POPUPS.get(), true, () -> {
            ClientConfig.POPUPS.set(!ClientConfig.POPUPS.get()); ClientConfig.SPEC.save(); });
        ry += ROW;
        // Not a ClientConfig entry: the flag lives on PhoneClient and is not saved here, and each
        // click sends HIDE_ON or HIDE_OFF to match the new value.
        toggle(g, ry, Glyphs.HIDE, 0xFF5B6B8F, "isaacphone.settings.hide", PhoneClient.hidden, false, () -> {
            PhoneClient.hidden = !PhoneClient.hidden;
            PhoneClient.act(PhoneClient.hidden ? ActionPacket.Op.HIDE_ON : ActionPacket.Op.HIDE_OFF);
        });
        ry += ROW + 7;
        s.panel(g, x + 6, ry, x + w - 6, ry + ROW, 9, false);
        value(g, ry, Glyphs.BLOCK, 0xFF8A8D99, "isaacphone.settings.blocked", String.valueOf(PhoneClient.blocked.size()), false,
                () -> phone.push(new BlockedPage(phone)));
        ry += ROW + 10;

        Ui.center(g, Component.m_237113_(s.signature()), x + w / 2, ry, s.faint());
        ry += 14;
        phone.unclip(g);

        // Both values are set after drawing, so scroll.bar works from the heights measured in this
        // frame.
        scroll.content = ry - start;
        scroll.view = bottom - top;
        scroll.bar(g, s, x + w - 3, top, bottom - top);
    }

    /** The short, localised name of the current language, narrowed to code when it is too long. */
    private String language() {
        String code = ClientConfig.LANGUAGE.get();
        if ("auto".equals(code)) return tr("isaacphone.settings.language.auto").getString();
        String name = PhoneLang.name(code);
        // The value's room is the width minus the label and a fixed 49-pixel margin; a name wider
        // than that falls back to the code's first two characters upper-cased, e.g. en_us becomes
        // EN.
        int room = w - 49 - font.m_92852_(tr("isaacphone.settings.language"));
        return font.m_92895_(name) <= room ? name : code.substring(0, 2).toUpperCase(Locale.ROOT);
    }

    /** A preference row with its current value; the whole row advances it. */
    private void value(GuiGraphics g, int ry, Glyph glyph, int color, String key, String value, boolean line, Runnable run) {
        var s = skin();
        boolean hot = phone.hit(x + 6, ry, x + w - 6, ry + ROW, run);
        if (hot) s.rowHover(g, x + 6, ry, x + w - 6, ry + ROW);
        s.settingIcon(g, glyph, color, x + 17, ry + 10);
        // Carve the value's slot first, so a long translated label clips before it meets the value.
        int vw = Math.min(font.m_92895_(value), 52);
        Ui.text(g, Ui.clip(tr(key).getString(), w - 44 - vw), x + 29, ry + 6, s.text());
        Ui.text(g, Ui.clip(value, 52), x + w - 12 - vw, ry + 6, s.dim());
        if (line) s.panelSeparator(g, x + 29, ry + ROW - 1, x + w - 6);
    }

    /** A drill-in row: a chevron, and a live dot when the thing it sets is on. */
    private void link(GuiGraphics g, int ry, Glyph glyph, int color, String key, boolean on, boolean line, Runnable run) {
        var s = skin();
        // Same row frame as value and toggle: the hit region spans the row, the icon is centred at
        // x + 17 and the label starts at x + 29; the label is clipped to w - 52 to leave room for
        // the dot at x + w - 22 and the chevron at x + w - 13.
        boolean hot = phone.hit(x + 6, ry, x + w - 6, ry + ROW, run);
        if (hot) s.rowHover(g, x + 6, ry, x + w - 6, ry + ROW);
        s.settingIcon(g, glyph, color, x + 17, ry + 10);
        Ui.text(g, Ui.clip(tr(key).getString(), w - 52), x + 29, ry + 6, s.text());
        if (on) Ui.circle(g, x + w - 22, ry + 10, 2, s.accent());
        Glyphs.NEXT.center(g, x + w - 13, ry + 10, 7, hot ? s.text() : s.faint());
        if (line) s.panelSeparator(g, x + 29, ry + ROW - 1, x + w - 6);
    }

    /**
     * A switch row; the label is clipped to w - 57 so it stops before the switch drawn from x + w
     * - 28, and the Runnable is registered for the whole row, not only the switch.
     */
    private void toggle(GuiGraphics g, int ry, Glyph glyph, int color, String key, boolean on, boolean line, Runnable run) {
        var s = skin();
        boolean hot = phone.hit(x + 6, ry, x + w - 6, ry + ROW, run);
        if (hot) s.rowHover(g, x + 6, ry, x + w - 6, ry + ROW);
        s.settingIcon(g, glyph, color, x + 17, ry + 10);
        Ui.text(g, Ui.clip(tr(key).getString(), w - 57), x + 29, ry + 6, s.text());
        s.toggle(g, x + w - 28, ry + 4, on);
        if (line) s.panelSeparator(g, x + 29, ry + ROW - 1, x + w - 6);
    }

    /**
     * Every wheel event moves this page's scroll and is reported as handled.
     */
    @Override
    protected boolean scrolled(double mx, double my, double d) { scroll.wheel(d); return true; }
}
