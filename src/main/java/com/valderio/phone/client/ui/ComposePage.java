/*
 * Builds the new-conversation picker: a To field whose text is mirrored into query, and a list of
 * candidates recomputed from query on every render and again on Enter. picks() orders the
 * candidates as an optional hand-typed number, then saved contacts, then known people who are not
 * saved. Choosing a row replaces this page with ChatPage, while the new-group row pushes
 * GroupPage. render reads the field assigned in init, so init has to run first.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.Numbers;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.SyncPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

import org.jetbrains.annotations.Nullable;

/**
 * Typing a number first, or choosing how many people first, are both ways to mean
 * "new conversation". Filter live; Enter opens the top result.
 */
public class ComposePage extends Page {
    /**
     * @param direct a number entered by hand, chattable before it has any name.
     */
    private record Pick(String number, String name, @Nullable UUID id, boolean direct) {
    }

    private final Scroll scroll = new Scroll();
    private EditBox to;
    /**
     * Kept outside the field and passed back as its starting text, so re-running init refills the
     * box with what was typed.
     */
    private String query = "";

    public ComposePage(PhoneScreen phone) {
        super(phone);
    }

    @Override
    protected void init() {
        // The field starts 16 px past the width of the To label.
        int fx = font.m_92852_(tr("isaacphone.compose.to")) + 16;
        to = phone.field(x + fx, y + 27, w - fx - 10, query, 32);
        // Updates query on every edit; picks() reads it on each render.
        to.m_94151_(s -> query = s);
        phone.focus(to);
    }

    /** Saved numbers and known players whose name or number matches the filter. */
    private List<Pick> picks() {
        List<Pick> out = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.ROOT);
        String clean = Numbers.clean(q);
        // True only for a non-empty query made solely of digits, spaces and hyphens: "555-12 34"
        // counts, "bob1" does not.
        boolean digits = !q.isEmpty() && q.replaceAll("[0-9\\s-]", "").isEmpty();

        // A complete number is chattable on the spot.
        if (digits && Numbers.valid(clean)) out.add(new Pick(clean, "", PhoneClient.idFor(clean), true));

        for (SyncPacket.Contact c : PhoneClient.contacts) {
            String person = "";
            // Looks up the player name registered to the contact's number; if several people share
            // the number, the last one wins.
            for (SyncPacket.Person p : PhoneClient.people) if (p.number().equals(c.number())) person = p.name();
            // A contact matches by its saved name or, in a text search, also by the player's name,
            // so it can be found by either.
            if (matches(q, clean, digits, c.name(), c.number())
                    || (!digits && !q.isEmpty() && matches(q, clean, false, person, c.number())))
                out.add(new Pick(c.number(), c.name(), c.id(), false));
        }
        for (SyncPacket.Person p : PhoneClient.people) {
            // Saved numbers were already listed as contacts, so they are skipped here.
            if (PhoneClient.saved(p.number())) continue;
            if (matches(q, clean, digits, p.name(), p.number()))
                out.add(new Pick(p.number(), p.name(), p.id(), false));
        }
        return out;
    }

    private static boolean matches(String q, String clean, boolean digits, String name, String number) {
        // An empty query matches everything, so the unfiltered page lists every contact and
        // person.
        if (q.isEmpty()) return true;
        // Digit queries match any number containing the cleaned query; text queries do a
        // case-insensitive substring test on the name, so "ann" finds "Joanna".
        return digits ? number.contains(clean) : name.toLowerCase(Locale.ROOT).contains(q);
    }

    private void open(String number) {
        // Replaces rather than pushes, so going back from the chat skips this picker.
        phone.replace(new ChatPage(phone, number));
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float pt) {
        var skin = skin();
        int top = header(g, tr("isaacphone.compose.title").getString(), true);
        skin.field(g, x + 6, top + 2, x + w - 6, top + 19, to.m_93696_());
        Ui.text(g, tr("isaacphone.compose.to"), x + 12, top + 7, skin.dim());

        int listTop = top + 24;
        int bottom = y + h;

        // The new-group row; hidden once a filter is typed.
        if (query.isBlank()) {
            boolean hot = phone.hit(x, listTop, x + w, listTop + 24,
                    () -> phone.push(new GroupPage(phone, null)));
            if (hot) skin.rowHover(g, x, listTop, x + w, listTop + 24);
            skin.groupAvatar(g, "", x + 6, listTop + 3, 18, skin.page());
            Ui.text(g, Ui.clip(tr("isaacphone.compose.group").getString(), w - 36), x + 30, listTop + 8, skin.accent());
            skin.separator(g, x + 30, listTop + 23, x + w);
            // The candidate list starts below the group row only when that row is shown.
            listTop += 24;
        }

        List<Pick> list = picks();

        int rowH = 24;
        scroll.content = list.size() * rowH;
        scroll.view = bottom - listTop;
        int offset = scroll.at();

        phone.clip(g, x, listTop, x + w, bottom);
        for (int i = 0; i < list.size(); i++) {
            int ry = listTop + i * rowH - offset;
            // Skips rows that lie wholly outside the visible list area.
            if (ry + rowH < listTop || ry > bottom) continue;

            var p = list.get(i);
            boolean hot = phone.hit(x, ry, x + w, ry + rowH, () -> open(p.number()));
            int bg = skin.page();
            if (hot) skin.rowHover(g, x, ry, x + w, ry + rowH);

            // A hand-typed number has no name or avatar yet, so it shows a message button and a
            // send-to line instead.
            if (p.direct()) {
                skin.button(g, x + 15, ry + 12, 9, PhoneSkin.Button.MESSAGE, false);
                @SuppressWarnings("null")
                String send = tr("isaacphone.compose.send_to", Numbers.pretty(p.number())).getString();
                Ui.text(g, Ui.clip(send, w - 36), x + 30, ry + 8, skin.accent());
            } else {
                skin.avatar(g, p.id(), p.name(), x + 6, ry + 3, 18, bg);
                Ui.text(g, Ui.clip(p.name(), w - 36), x + 30, ry + 3, skin.text());
                Ui.text(g, Numbers.pretty(p.number()), x + 30, ry + 13, skin.dim());
            }
        }
        phone.unclip(g);

        scroll.bar(g, skin, x + w - 3, listTop, bottom - listTop);
    }

    @Override
    protected boolean scrolled(double mx, double my, double dy) {
        scroll.wheel(dy);
        return true;
    }

    @Override
    protected boolean key(int code, int scan, int mods) {
        // Keys other than the two Enter keys are left unhandled here.
        if (code != InputConstants.KEY_RETURN && code != InputConstants.KEY_NUMPADENTER) return false;
        List<Pick> list = picks();
        // A blank query opens nothing even when the list has entries; typing a valid number puts
        // the direct pick first, so Enter opens that chat.
        if (!list.isEmpty() && !query.isBlank()) open(list.get(0).number());
        return true;
    }
}
