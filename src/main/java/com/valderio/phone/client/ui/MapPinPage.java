/*
 * Lets the player name a map spot and save it to SavedPins: the constructor clips the suggested
 * name, init creates a text field whose responder keeps name current, and save runs from the Enter
 * keys or the header check button. Saving ignores blank names, trims the rest, reports whether the
 * pin was accepted, then returns to the previous page.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.SavedPins;
import com.valderio.phone.client.skin.PhoneSkin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Naming a spot before it's saved. */
public class MapPinPage extends Page {

    private final int px;
    private final int py;
    private final int pz;
    private final String dimension;
    private String name;
    private EditBox box;

    public MapPinPage(PhoneScreen phone, int px, int py, int pz, String dimension, String name) {
        super(phone);
        this.px = px;
        this.py = py;
        this.pz = pz;
        this.dimension = dimension;
        // Clipped to the field's length limit so the initial text fits; the cut counts chars, not
        // code points.
        this.name = name.length() > SavedPins.NAME ? name.substring(0, SavedPins.NAME) : name;
    }

    @Override
    protected void init() {
        box = phone.field(x + 13, y + 39, w - 26, name, SavedPins.NAME);
        // Every edit is copied into name, which render and save read instead of the box.
        box.m_94151_(s -> name = s);
        phone.focus(box);
    }

    private void save() {
        if (name.isBlank()) return;
        boolean ok = SavedPins.add(new SavedPins.Pin(name.trim(), px, py, pz, dimension));
        // Focus is released before the page is left.
        phone.focus(null);
        phone.notice(tr(ok ? "isaacphone.map.saved" : "isaacphone.map.full"));
        // Back to the map, which shows the spot under its new name.
        phone.back();
    }

    @Override
    protected boolean key(int key, int scan, int mods) {
        // Enter or keypad enter saves.
        if (key != 257 && key != 335) return false;
        save();
        return true;
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        int top = header(g, tr("isaacphone.map.save_title").getString(), true);
        boolean ok = !name.isBlank();
        // The check button is only tappable while the name isn't blank, matching save's own guard.
        boolean hot = ok && phone.hit(x + w - 24, y, x + w, y + 20, this::save);
        skin.check(g, x + w - 13, y + 10, ok, hot);

        Ui.text(g, tr("isaacphone.map.pin_name"), x + 9, top + 3, skin.dim());
        skin.field(g, x + 7, top + 14, x + w - 7, top + 30, box.m_93696_());

        skin.appIcon(g, x + w / 2f, top + 62, 26, 0xFF8781D8, Glyphs.STAR);
        Ui.center(g, Component.m_237113_(px + ", " + py + ", " + pz),
                x + w / 2, top + 82, skin.dim());
        Ui.center(g, Component.m_237113_(Ui.clip(PhoneClient.dimension(dimension), w - 16)),
                x + w / 2, top + 93, skin.faint());
    }
}
