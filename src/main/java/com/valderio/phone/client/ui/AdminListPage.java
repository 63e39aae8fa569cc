/*
 * Edits one list-valued admin setting, picked by key. The page shows the list AdminClient holds, a
 * block of addable online players (only for "admins"), and an add box at the bottom. Adding and
 * removing send ADMIN_ADD or ADMIN_REMOVE actions and leave the local list untouched, so each
 * frame shows whatever AdminClient holds. Removal takes two clicks on an item's trash chip: the
 * first arms the item and shows a warning, the second sends the removal.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.AdminClient;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.AdminPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** A plain list of strings, such as the admins. */
public class AdminListPage extends AdminBase {

    private final String key;
    private EditBox input;
    /**
     * Mirrors the add box; init seeds the new field from it, so typed text survives the field
     * being rebuilt.
     */
    private String draft = "";
    /**
     * The item waiting for its confirming second click; empty means nothing is armed.
     */
    private String armed = "";

    public AdminListPage(PhoneScreen phone, String key) {
        super(phone);
        this.key = key;
    }

    @Override
    protected void init() {
        input = phone.field(x + 13, y + h - 16, w - 44, draft, 64);
        input.m_94151_(s -> draft = s);
    }

    private List<String> items() {
        AdminPacket.Setting s = AdminClient.setting(key);
        // A key with no setting in AdminClient shows as an empty list.
        return s == null ? List.of() : s.list();
    }

    private void add(String item) {
        item = item.trim();
        // Whitespace-only input sends nothing and leaves the box as it is.
        if (item.isEmpty()) return;
        PhoneClient.act(ActionPacket.Op.ADMIN_ADD, key, item);
        // The responder set in init also resets draft to empty when the field is cleared.
        input.m_94144_("");
    }

    /** Online players who are not already listed -- only the obvious admin to add is one click away. */
    private List<String> suggestions() {
        List<String> out = new ArrayList<>();
        // Only the admins list gets suggestions; every other key returns an empty list.
        if (!key.equals("admins")) return out;
        for (AdminPacket.Player p : AdminClient.players) {
            if (!PhoneClient.online(p.id())) continue;
            boolean listed = false;
            // An entry matches by player name or UUID string, ignoring case, so "steve" hides a
            // player named "Steve".
            for (String s : items()) if (s.equalsIgnoreCase(p.name()) || s.equalsIgnoreCase(p.id().toString())) listed = true;
            if (!listed) out.add(p.name());
        }
        return out;
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        String title = key.equals("admins") ? tr("isaacphone.admin.admins").getString() : label(key);
        int top = header(g, title, true);
        // Nothing past the header is drawn until the first admin data has loaded.
        if (loading(g, top)) return;
        int bottom = y + h - 24;
        List<String> items = items();
        List<String> online = suggestions();
        phone.clip(g, x, top, x + w, bottom);

        // Rows start above top by the scroll offset; content height is later measured from this
        // same start.
        int start = top + 4 - scroll.at(), yy = start;
        String note = key.equals("admins") ? tr("isaacphone.admin.admins.hint").getString() : hint(key);
        yy = paragraph(g, note, 2, yy, skin.faint()) + 3;

        // Becomes true when the hovered row is the armed one, so the arming survives this frame.
        boolean keep = false;
        if (items.isEmpty()) {
            Ui.text(g, tr("isaacphone.admin.list_empty"), x + 9, yy + 4, skin.faint());
            yy += 18;
        } else {
            skin.panel(g, x + 6, yy, x + w - 6, yy + ROW * items.size(), 9, false);
            for (int i = 0; i < items.size(); i++) {
                // `|=` rather than `||` so every row is still drawn after a true result.
                keep |= item(g, yy, items.get(i), i < items.size() - 1);
                yy += ROW;
            }
            yy += 6;
        }

        if (!online.isEmpty()) {
            Ui.text(g, tr("isaacphone.admin.online"), x + 9, yy + 2, skin.dim());
            yy += 13;
            skin.panel(g, x + 6, yy, x + w - 6, yy + ROW * online.size(), 9, false);
            for (int i = 0; i < online.size(); i++) {
                String name = online.get(i);
                boolean hot = phone.hit(x + 6, yy, x + w - 6, yy + ROW, () -> add(name));
                if (hot) skin.rowHover(g, x + 6, yy, x + w - 6, yy + ROW);
                Ui.text(g, Ui.clip(name, w - 40), x + 12, yy + 6, skin.text());
                Glyphs.PLUS.center(g, x + w - 15, yy + ROW / 2F, 7, hot ? skin.accentHot() : skin.accent());
                if (i < online.size() - 1) skin.panelSeparator(g, x + 12, yy + ROW - 1, x + w - 6);
                yy += ROW;
            }
            yy += 6;
        }
        phone.unclip(g);
        // Moving the pointer off the armed row disarms it, and the next click on a chip shows the
        // warning again.
        if (!keep) armed = "";
        // The scroll range is the drawn content against the clipped area between header and add
        // box.
        scroll.content = yy - start;
        scroll.view = bottom - top;
        scroll.bar(g, skin, x + w - 3, top, bottom - top);

        // the add box
        int iy = y + h - 21;
        skin.inputBar(g, x + 6, iy, x + w - 26, iy + 17);
        // The placeholder's translation key is chosen per list key.
        if (draft.isEmpty()) Ui.text(g, Ui.clip(tr("isaacphone.admin.add." + key).getString(), w - 44), x + 14, iy + 5, skin.faint());
        boolean can = !draft.isBlank();
        // The send hit area is a little larger than the button, and a blank draft gets no hit
        // area.
        boolean hot = can && phone.hit(x + w - 24, iy - 2, x + w, iy + 19, () -> add(draft));
        skin.send(g, x + w - 14, iy + 8.5F, can, hot);
    }

    private boolean item(GuiGraphics g, int ry, String item, boolean line) {
        PhoneSkin skin = skin();
        boolean over = phone.hover(x + 6, ry, x + w - 6, ry + ROW);
        // clip to the room the remove chip does not take -- a long name overlapping the X is worse than an ellipsis
        int room = over ? w - 40 : w - 22;
        Ui.text(g, Component.m_237113_(Ui.clip(item, room)), x + 12, ry + 6, skin.text());
        if (line) skin.panelSeparator(g, x + 12, ry + ROW - 1, x + w - 6);
        // Rows that are not hovered show no chip and can never keep an arming alive.
        if (!over) return false;
        boolean confirm = armed.equals(item);
        boolean hot = phone.hit(x + w - 24, ry + 2, x + w - 8, ry + ROW - 2, () -> {
            // Checked at click time: a first click, or a click on a different item, only arms and
            // warns.
            if (!armed.equals(item)) {
                armed = item;
                phone.notice(tr("isaacphone.admin.remove_sure"));
            } else {
                armed = "";
                PhoneClient.act(ActionPacket.Op.ADMIN_REMOVE, key, item);
            }
        });
        skin.iconChip(g, x + w - 16, ry + ROW / 2F, Glyphs.TRASH, confirm, hot);
        return confirm;
    }

    @Override
    protected boolean key(int key, int scan, int mods) {
        // 257 and 335 are the GLFW Enter and keypad Enter keys; a blank draft is dropped inside
        // add.
        if (key != 257 && key != 335) return false;
        add(draft);
        return true;
    }
}
