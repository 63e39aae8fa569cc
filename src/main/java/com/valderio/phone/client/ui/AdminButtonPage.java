/*
 * Provides the form for one button of the parent AdminAppPage: a label, a kind chosen from three
 * segments, and a value. The constructor prefills from the parent's list when the index is in
 * range. save hands the trimmed button back through the parent's put, and delete calls drop.
 * Neither sends anything to the server; changes reach it only when the parent app is saved.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.AppsPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

/**
 * One button of an {@link AdminAppPage}: what it says and what it does.
 *
 * <p>The kind is picked from three segments; the target is a command for the
 * first two kinds and a URL for the third.
 */
public class AdminButtonPage extends AdminBase {

    private final AdminAppPage app;
    /**
     * -1 means a new button; it selects the header, the initial focus and whether the delete row
     * appears.
     */
    private final int index;
    private String label = "";
    private String value = "";
    private int kind = 0;

    private EditBox labelBox;
    private EditBox valueBox;

    public AdminButtonPage(PhoneScreen phone, AdminAppPage app, int index) {
        super(phone);
        this.app = app;
        this.index = index;
        // An out-of-range index leaves the form blank, and saving such a form appends through put.
        if (index >= 0 && index < app.buttons.size()) {
            AppsPacket.Button b = app.buttons.get(index);
            label = b.label();
            value = b.value();
            kind = b.kind();
        }
    }

    @Override
    protected void init() {
        labelBox = phone.field(x + 13, y + 39, w - 26, label, AppsPacket.LABEL);
        labelBox.m_94151_(s -> label = s);
        valueBox = phone.field(x + 13, y + 92, w - 26, value, AppsPacket.VALUE);
        valueBox.m_94151_(s -> value = s);
        if (index < 0) phone.focus(labelBox);
    }

    private boolean ready() {
        // Both label and value must be non-blank before the check becomes clickable.
        return !label.isBlank() && !value.isBlank();
    }

    private void save() {
        if (!ready()) return;
        app.put(index, new AppsPacket.Button(label.trim(), kind, value.trim()));
        phone.focus(null);
        phone.back();
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float pt) {
        PhoneSkin skin = skin();
        int top = header(g, tr(index < 0 ? "isaacphone.admin.app_add_button"
                : "isaacphone.admin.app_button").getString(), true);

        boolean ok = ready();
        boolean hot = ok && phone.hit(x + w - 24, y, x + w, y + 20, this::save);
        skin.check(g, x + w - 13, y + 10, ok, hot);

        Ui.text(g, tr("isaacphone.admin.app_label"), x + 9, top + 3, skin.dim());
        skin.field(g, x + 7, top + 14, x + w - 7, top + 30, labelBox.m_93696_());

        int sy = top + 35;
        // Three equal cells share the width minus 12 pixels of margin and two 2-pixel gaps; with w
        // = 136 each cell is 40 wide, and the second starts at x + 48.
        float cell = (w - 12 - 4) / 3f;
        for (int i = 0; i < 3; i++) {
            int a = Math.round(x + 6 + i * (cell + 2));
            int b = Math.round(a + cell);
            int pick = i;
            // Clicking a segment sets kind, which on the next frame changes the value caption and
            // the hint text.
            boolean on = phone.hit(a, sy, b, sy + 14, () -> kind = pick);
            skin.segment(g, a, sy, b, sy + 14, AdminAppPage.kind(i), kind == i, on);
        }

        skin.field(g, x + 7, top + 67, x + w - 7, top + 83, valueBox.m_93696_());
        Ui.text(g, tr(kind == 2 ? "isaacphone.admin.app_url"
                : "isaacphone.admin.app_command"), x + 9, top + 56, skin.dim());

        int yy = top + 89;
        // The hint key is chosen by the kind's name in KINDS, so each kind explains its own value.
        yy = paragraph(g, tr("isaacphone.admin.app_kind_hint."
                + AdminAppPage.KINDS[kind]).getString(), 6, yy, skin.faint()) + 8;

        if (index >= 0) {
            skin.panel(g, x + 6, yy, x + w - 6, yy + 20, 9.0F, false);
            // The delete takes effect on a single click with no confirmation step, unlike the
            // app-level delete.
            boolean kill = phone.hit(x + 6, yy, x + w - 6, yy + 20, () -> {
                app.drop(index);
                phone.back();
            });
            if (kill) skin.rowHover(g, x + 6, yy, x + w - 6, yy + 20);
            Ui.text(g, Ui.clip(tr("isaacphone.admin.app_button_delete").getString(), w - 26),
                    x + 13, yy + 6, skin.negative());
        }
    }
}
