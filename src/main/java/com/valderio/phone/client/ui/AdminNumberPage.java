/*
 * Edits one numeric admin setting. The range and start value are read from AdminClient once, at
 * construction. The value can be typed as digits, stepped with the round buttons, or stepped with
 * the arrow keys. Typed values are not clamped until save, and a warning shows what will be
 * stored. Saving clamps the value, replaces the local setting at once, sends ADMIN_SET and goes
 * back; Cancel goes back and sends nothing.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.AdminClient;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.AdminPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** A number setting: a tap-to-type field with step buttons around it. */
public class AdminNumberPage extends AdminBase {

    private final String key;
    private final int min, max, step;
    private int value;
    private EditBox box;

    public AdminNumberPage(PhoneScreen phone, String key) {
        super(phone);
        this.key = key;
        AdminPacket.Setting s = AdminClient.setting(key);
        // With no setting for the key the range is 0..0, so any value clamps to 0.
        this.min = s == null ? 0 : s.min();
        this.max = s == null ? 0 : s.max();
        this.value = s == null ? 0 : s.value();
        // wider ranges step in bigger jumps
        int span = max - min;
        // A span of 60 steps by 1, a span of 100 steps by 5, and a span of 1000 steps by 50.
        this.step = span <= 60 ? 1 : (span <= 600 ? 5 : 50);
    }

    @Override
    protected void init() {
        // Six characters at most, so the typed digits always fit in an int.
        box = phone.field(x + w / 2 - 20, y + 84, 40, String.valueOf(value), 6);
        // Only digits pass, so negative values cannot be typed, only reached by stepping.
        box.m_94153_(s -> s.chars().allMatch(Character::isDigit));
        // An emptied box keeps the previous value, so saving then stores the last number shown.
        box.m_94151_(s -> { if (!s.isEmpty()) value = Integer.parseInt(s); });
    }

    private void nudge(int by) {
        // Steps clamp at the ends: 98 + 5 with max 100 gives 100.
        value = Mth.m_14045_(value + by, min, max);
        box.m_94144_(String.valueOf(value));
    }

    private void save() {
        // Typed values are clamped only here: 900 with max 600 is stored as 600.
        int clamped = Mth.m_14045_(value, min, max);
        AdminPacket.Setting s = AdminClient.setting(key);
        // The local copy is swapped in right away so pages drawn before the server replies show
        // the new number.
        if (s != null) AdminClient.settings.set(AdminClient.settings.indexOf(s),
                new AdminPacket.Setting(s.key(), s.group(), s.kind(), clamped, s.min(), s.max(), s.list()));
        PhoneClient.act(ActionPacket.Op.ADMIN_SET, key, String.valueOf(clamped));
        phone.back();
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        Component cancel = tr("isaacphone.edit.cancel");
        // The hit area covers the label plus 12 pixels of padding, over the full header row
        // height.
        boolean hotCancel = phone.hit(x, y, x + font.m_92852_(cancel) + 12, y + ROW, phone::back);
        Ui.text(g, cancel, x + 7, y + 6, hotCancel ? skin.accentHot() : skin.accent());
        Component save = tr("isaacphone.edit.save").m_130940_(ChatFormatting.BOLD);
        int saveW = font.m_92852_(save);
        boolean hotSave = phone.hit(x + w - saveW - 12, y, x + w, y + ROW, this::save);
        Ui.right(g, save, x + w - 7, y + 6, hotSave ? skin.accentHot() : skin.accent());

        int cx = x + w / 2;
        Ui.center(g, Ui.bold(Ui.clip(label(key), w - 12)), cx, y + 28, skin.text());
        int ty = y + 42;
        String hint = hint(key);
        int pitch = Ui.line(hint);
        for (var line : font.m_92923_(Component.m_237113_(hint), w - 16)) {
            g.m_280649_(font, line, cx - font.m_92724_(line) / 2, ty, skin.dim(), false);
            ty += pitch;
        }

        int row = y + 80;
        skin.field(g, cx - 24, row, cx + 24, row + 16, box.m_93696_());
        round(g, cx - 42, row + 8, "-", () -> nudge(-step));
        round(g, cx + 42, row + 8, "+", () -> nudge(step));
        Ui.center(g, tr("isaacphone.admin.range", min, max), cx, row + 24, skin.faint());
        // Shown while a typed value is out of range, with the value that saving would store.
        if (value < min || value > max)
            Ui.center(g, tr("isaacphone.admin.clamped", Mth.m_14045_(value, min, max)), cx, row + 35, skin.warning());
    }

    private void round(GuiGraphics g, int cx, int cy, String sign, Runnable run) {
        boolean hot = phone.hit(cx - 10, cy - 10, cx + 10, cy + 10, run);
        skin().chip(g, cx - 9, cy - 8, cx + 9, cy + 8, false, hot);
        Ui.center(g, Ui.bold(sign), cx + 1, cy - 4, skin().text());
    }

    @Override
    protected boolean key(int key, int scan, int mods) {
        if (key == 257 || key == 335) { save(); return true; }
        // 265 and 264 are the GLFW up and down arrow keys.
        if (key == 265) { nudge(step); return true; }
        if (key == 264) { nudge(-step); return true; }
        return false;
    }
}
