/*
 * Shows the do-not-disturb settings backed by ClientConfig: a schedule toggle with start and end
 * times, a favorites toggle, a wrapped note, and an active line while PhoneClient.dnd() reports
 * true. Each click writes the config value and saves ClientConfig.SPEC right away, and the next
 * render reads the new value.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.ClientConfig;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.common.ForgeConfigSpec;

/** Do not disturb, and the daily hours it runs by. */
public class DndPage extends Page {
    private static final int ROW = 20;
    /**
     * Minutes added or removed by one arrow click.
     */
    private static final int STEP = 30;

    public DndPage(PhoneScreen phone) {
        super(phone);
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float pt) {
        PhoneSkin skin = skin();
        int top = header(g, tr("isaacphone.dnd.title").getString(), true);

        int y1 = top + 4;
        // The first panel holds three rows: the schedule toggle and the two times.
        skin.panel(g, x + 6, y1, x + w - 6, y1 + ROW * 3, 9, false);
        toggle(g, y1, "isaacphone.dnd.scheduled", ClientConfig.DND, true);
        y1 += ROW;
        time(g, y1, "isaacphone.dnd.from", ClientConfig.DND_FROM, true);
        y1 += ROW;
        time(g, y1, "isaacphone.dnd.to", ClientConfig.DND_TO, false);

        y1 += ROW + 7;
        skin.panel(g, x + 6, y1, x + w - 6, y1 + ROW, 9, false);
        toggle(g, y1, "isaacphone.dnd.favorites", ClientConfig.DND_FAVORITES, false);

        y1 += ROW + 7;
        Component note = tr("isaacphone.dnd.note");
        int cy = y1;
        // Wrapped note lines are spaced at least 10 px apart.
        int line = Math.max(10, Ui.line(note));
        for (FormattedCharSequence part : font.m_92923_(note, w - 20)) {
            g.m_280649_(font, part, x + 10, cy, skin.faint(), false);
            cy += line;
        }

        if (PhoneClient.dnd()) {
            cy += 4;
            Glyphs.MOON.center(g, x + 14, cy + 3.5f, 7, skin.accent());
            Ui.text(g, tr("isaacphone.dnd.active"), x + 22, cy, skin.accent());
        }
    }

    private void toggle(GuiGraphics g, int ry, String key, ForgeConfigSpec.BooleanValue value, boolean line) {
        var skin = skin();
        boolean hot = phone.hit(x + 6, ry, x + w - 6, ry + ROW, () -> {
            // Flips the value and saves the spec inside the same click.
            value.set(!value.get());
            ClientConfig.SPEC.save();
        });
        if (hot) skin.rowHover(g, x + 6, ry, x + w - 6, ry + ROW);
        Ui.text(g, Ui.clip(tr(key).getString(), w - 44), x + 13, ry + 6, skin.text());
        skin.toggle(g, x + w - 28, ry + 4, value.get());
        if (line) skin.panelSeparator(g, x + 13, ry + ROW - 1, x + w - 6);
    }

    private void time(GuiGraphics g, int ry, String key, ForgeConfigSpec.IntValue value, boolean line) {
        var skin = skin();
        // The times dim while the schedule is off.
        boolean on = ClientConfig.DND.get();
        int minutes = value.get();
        // The value is minutes since midnight, so 1350 shows as 22:30.
        Component shown = Component.m_237113_(String.format("%02d:%02d", minutes / 60, minutes % 60));
        int tw = font.m_92852_(shown);
        int right = x + w - 12;
        // The back arrow sits 22 px plus the time's width left of the right edge, so the arrows
        // move with the text.
        int left = right - tw - 22;

        // Click zones around the back and next glyphs step the time down or up by STEP.
        boolean down = phone.hit(left - 4, ry, left + 8, ry + ROW, () -> step(value, -STEP));
        boolean up = phone.hit(right - 8, ry, right + 5, ry + ROW, () -> step(value, STEP));
        Ui.text(g, Ui.clip(tr(key).getString(), left - x - 20),
                x + 13, ry + 6, on ? skin.text() : skin.dim());
        Glyphs.BACK.center(g, left + 2, ry + 10, 7, down ? skin.accentHot() : skin.accent());
        Ui.right(g, shown, right - 9, ry + 6, on ? skin.text() : skin.dim());
        Glyphs.NEXT.center(g, right - 1, ry + 10, 7, up ? skin.accentHot() : skin.accent());
        if (line) skin.panelSeparator(g, x + 13, ry + ROW - 1, x + w - 6);
    }

    private static void step(ForgeConfigSpec.IntValue value, int delta) {
        // floorMod wraps within one day: 0 - 30 gives 1410 (23:30), and 1425 + 30 gives 15
        // (00:15).
        value.set(Math.floorMod(value.get() + delta, 24 * 60));
        ClientConfig.SPEC.save();
    }
}
