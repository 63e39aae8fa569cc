/*
 * Picks one phone number and passes it to the `pick` consumer, then leaves the page. `picks()`
 * rebuilds the candidate list from the current query on every frame and on Enter. It starts with
 * the typed number itself when it is valid, then matching contacts, then matching people who are
 * not saved. Numbers from `taken()` are left out of every group. Clicking a row or pressing Enter
 * calls `choose`.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.Numbers;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.SyncPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Picks a single number. A valid number typed into the field is offered at the top, followed by
 * matching contacts and then matching unsaved people.
 */
public class PickPage extends Page {
    private final Scroll scroll = new Scroll();
    private final String title;
    private final Consumer<String> pick;
    private EditBox to;
    /**
     * Kept across `init()` calls, so a rebuilt edit box starts with the text already typed.
     */
    private String query = "";

    /**
     * `direct` marks the row made from the typed number itself. That row is drawn with an add
     * button instead of an avatar.
     */
    private record Pick(String number, String name, @Nullable UUID id, boolean direct) {}

    public PickPage(PhoneScreen phone, String title, Consumer<String> pick) {
        super(phone);
        this.title = title;
        this.pick = pick;
    }

    /** Numbers that must not be offered. */
    protected Set<String> taken() {
        return Set.of();
    }

    @Override
    protected void init() {
        int lead = font.m_92852_(tr("isaacphone.compose.to")) + 16;
        to = phone.field(x + lead, y + 27, w - lead - 10, query, 32);
        // Keeps `query` in step with the field, so `picks()` sees every keystroke.
        to.m_94151_(text -> query = text);
        phone.focus(to);
    }

    private List<Pick> picks() {
        Set<String> excluded = taken();
        List<Pick> out = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.ROOT);
        String digits = Numbers.clean(q);
        // The query counts as a number when it holds only digits, whitespace and hyphens. For
        // example, "555-12" is one, while "bob1" is not and is matched against names.
        boolean number = !q.isEmpty() && q.replaceAll("[0-9\\s-]", "").isEmpty();

        if (number && Numbers.valid(digits) && !excluded.contains(digits)) {
            out.add(new Pick(digits, "", PhoneClient.idFor(digits), true));
        }

        for (SyncPacket.Contact person : PhoneClient.contacts) {
            if (excluded.contains(person.number())) continue;
            if (matches(q, digits, number, person.name(), person.number()))
                out.add(new Pick(person.number(), person.name(), person.id(), false));
        }

        for (SyncPacket.Person stranger : PhoneClient.people) {
            // People already saved as contacts are skipped here because the contact loop has
            // covered them.
            if (excluded.contains(stranger.number()) || PhoneClient.saved(stranger.number())) continue;
            if (matches(q, digits, number, stranger.name(), stranger.number()))
                out.add(new Pick(stranger.number(), stranger.name(), stranger.id(), false));
        }

        return out;
    }

    private static boolean matches(String q, String digits, boolean number, String name, String num) {
        // An empty query matches everyone, so the page opens listing all contacts and unsaved
        // people.
        if (q.isEmpty()) return true;
        // Number mode compares the cleaned digits against the stored number. Name mode compares
        // lowercased text.
        return number ? num.contains(digits) : name.toLowerCase(Locale.ROOT).contains(q);
    }

    private void choose(String number) {
        // The consumer runs before the page is left.
        pick.accept(number);
        phone.back();
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float delta) {
        PhoneSkin skin = skin();
        int y = header(g, tr(title).getString(), true);

        skin.field(g, x + 6, y + 2, x + w - 6, y + 19, to.m_93696_());
        Ui.text(g, tr("isaacphone.compose.to"), x + 12, y + 7, skin.dim());

        int listTop = y + 24;
        int bottom = this.y + h;

        List<Pick> found = picks();
        int row = 24;
        // Each row is 24 px tall, so 5 results give 120 px of content.
        scroll.content = found.size() * row;
        scroll.view = bottom - listTop;

        int off = scroll.at();
        phone.clip(g, x, listTop, x + w, bottom);

        for (int i = 0; i < found.size(); i++) {
            int y0 = listTop + i * row - off;
            // Rows outside the clip are skipped, and no hit area is registered for them.
            if (y0 + row < listTop || y0 > bottom) continue;

            Pick pick = found.get(i);
            boolean hover = phone.hit(x, y0, x + w, y0 + row, () -> choose(pick.number()));
            if (hover) skin.rowHover(g, x, y0, x + w, y0 + row);

            if (pick.direct()) {
                skin.button(g, x + 15, y0 + 12, 9F, PhoneSkin.Button.ADD, false);
                Ui.text(g, Ui.clip(Numbers.pretty(pick.number()), w - 36), x + 30, y0 + 8, skin.accent());
            } else {
                skin.avatar(g, pick.id(), pick.name(), x + 6, y0 + 3, 18, skin.page());
                Ui.text(g, Ui.clip(pick.name(), w - 36), x + 30, y0 + 3, skin.text());
                Ui.text(g, Numbers.pretty(pick.number()), x + 30, y0 + 13, skin.dim());
            }
        }

        phone.unclip(g);
        scroll.bar(g, skin, x + w - 3, listTop, bottom - listTop);
    }

    @Override
    protected boolean scrolled(double mx, double my, double amount) {
        scroll.wheel(amount);
        return true;
    }

    @Override
    protected boolean key(int key, int scan, int mod) {
        // Enter takes the first entry, which is the typed number when it qualified. The key is
        // consumed even when the list is empty.
        if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER) return false;
        List<Pick> found = picks();
        if (!found.isEmpty()) choose(found.get(0).number());
        return true;
    }
}
