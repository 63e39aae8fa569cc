/*
 * Draws the settings of one group as a single scrollable panel. On each frame it filters
 * AdminClient.settings down to this group, then sums height(setting) over the matches. That sum
 * sizes the panel before the rows are drawn. After drawing, the rows' total height sets the scroll
 * range.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.AdminClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.AdminPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** The settings of one group. */
public class AdminSettingsPage extends AdminBase {

    /**
     * Group number used for filtering and for the header key, so group 2 reads
     * "isaacphone.admin.group.2".
     */
    private final int group;

    public AdminSettingsPage(final PhoneScreen phone, final int group) {
        super(phone);
        this.group = group;
    }

    @Override protected void render(final GuiGraphics g, final int mouseX, final int mouseY,
                                    final float partialTick) {
        final PhoneSkin skin = skin();
        final int content = header(g, tr("isaacphone.admin.group." + group).getString(), true);
        if (loading(g, content)) return;

        // Filtering on every render keeps the list in step with whatever AdminClient.settings
        // holds now.
        final List<AdminPacket.Setting> settings = new ArrayList<>();
        for (final AdminPacket.Setting setting : AdminClient.settings) {
            if (setting.group() == group) settings.add(setting);
        }
        // The total is summed before drawing because the panel drawn underneath must already cover
        // every row.
        int height = 0;
        for (final AdminPacket.Setting setting : settings) height += height(setting);

        final int view = y + h;
        phone.clip(g, x, content, x + w, view);
        final int start = content + 4 - scroll.at();
        int yy = start;
        skin.panel(g, x + 6, yy, x + w - 6, yy + height, 9, false);
        for (int i = 0; i < settings.size(); i++) {
            // The flag is false only for the last setting, telling setting whether another row
            // follows.
            setting(g, yy, settings.get(i), i < settings.size() - 1);
            yy += height(settings.get(i));
        }
        phone.unclip(g);
        // Content height adds 6 pixels of padding below the last row.
        scroll.content = yy + 6 - start;
        scroll.view = view - content;
        scroll.bar(g, skin, x + w - 3, content, view - content);
    }
}
