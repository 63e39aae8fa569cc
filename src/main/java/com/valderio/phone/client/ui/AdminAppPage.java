/*
 * Provides the editor for one server-defined app. The constructor copies an existing entry, or
 * blanks with id -1 for a new app, into mutable fields. init binds text fields whose callbacks
 * write back into those fields. render lays out the form and the scrolling list of buttons, and it
 * also registers every click target through phone.hit each frame. AdminButtonPage edits the shared
 * button list through put and drop. save sends the whole entry in an AppSavePacket, and the delete
 * row sends an APP_DELETE action after two clicks.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.client.skin.Skins;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.AppSavePacket;
import com.valderio.phone.net.AppsPacket;
import com.valderio.phone.net.Net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Creating or editing a server app: name, title, body text, icon and colour,
 * and up to six buttons, each with its own detail page.
 *
 * <p>Everything below the text fields scrolls.
 */
public class AdminAppPage extends AdminBase {

    /**
     * -1 marks an app that does not exist yet; it decides the header, the initial focus and
     * whether a delete row is shown.
     */
    private final int id;
    String name;
    String title;
    String body;
    int icon;
    int color;
    /**
     * Package-visible so AdminButtonPage can read a button to prefill its form; changes go through
     * put and drop.
     */
    final List<AppsPacket.Button> buttons = new ArrayList<>();

    private EditBox nameBox;
    private EditBox titleBox;
    private BirdEditor bodyBox;
    /**
     * Set by the first click on the delete row, so the delete needs a second click to confirm.
     */
    private boolean dropping;

    public AdminAppPage(PhoneScreen phone, @Nullable AppsPacket.Entry app) {
        super(phone);
        this.id = app == null ? -1 : app.id();
        this.name = app == null ? "" : app.name();
        this.title = app == null ? "" : app.title();
        this.body = app == null ? "" : app.body();
        this.icon = app == null ? 0 : app.icon();
        this.color = app == null ? 0 : app.color();
        if (app != null) buttons.addAll(app.buttons());
    }

    @Override
    protected void init() {
        nameBox = phone.field(x + 13, y + 39, w - 26, name, AppsPacket.NAME);
        // The callback writes each edit back into name, which ready() and save() read.
        nameBox.m_94151_(s -> name = s);
        titleBox = phone.field(x + 13, y + 72, w - 26, title, AppsPacket.TITLE);
        titleBox.m_94151_(s -> title = s);
        bodyBox = phone.widget(new BirdEditor(font, x + 10, y + 101, w - 20, 46,
                tr("isaacphone.admin.app_body_hint")));
        bodyBox.m_239313_(AppsPacket.BODY);
        bodyBox.m_240159_(body);
        bodyBox.m_239273_(s -> body = s);
        // Only a new app gets initial focus on the name box.
        if (id < 0) phone.focus(nameBox);
    }

    private boolean ready() {
        // Only the name is required; title, body and buttons may be empty.
        return !name.isBlank();
    }

    private void save() {
        if (!ready()) return;
        // Strings are trimmed, and the buttons are copied into a new list so the packet does not
        // hold the list this page keeps editing.
        Net.toServer(new AppSavePacket(new AppsPacket.Entry(id, name.trim(), icon, color,
                title.trim(), body.trim(), new ArrayList<>(buttons))));
        phone.focus(null);
        phone.back();
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float pt) {
        PhoneSkin skin = skin();
        int top = header(g, tr(id < 0 ? "isaacphone.admin.app_new"
                : "isaacphone.admin.app_edit").getString(), true);

        boolean ok = ready();
        // The check in the top-right corner is clickable only when ready() holds.
        boolean hot = ok && phone.hit(x + w - 24, y, x + w, y + 20, this::save);
        skin.check(g, x + w - 13, y + 10, ok, hot);

        Ui.text(g, tr("isaacphone.admin.app_name"), x + 9, top + 3, skin.dim());
        skin.field(g, x + 7, top + 14, x + w - 7, top + 30, nameBox.m_93696_());
        Ui.text(g, tr("isaacphone.admin.app_title"), x + 9, top + 36, skin.dim());
        skin.field(g, x + 7, top + 47, x + w - 7, top + 63, titleBox.m_93696_());
        skin.field(g, x + 7, top + 79, x + w - 7, top + 129, bodyBox.m_93696_());
        Ui.text(g, tr("isaacphone.admin.app_text"), x + 9, top + 68, skin.dim());

        int bottom = y + h;
        // The body field ends at top + 129, so everything from top + 134 down to the page bottom
        // forms the clipped, scrolling area.
        int area = top + 134;
        phone.clip(g, x, area, x + w, bottom);
        // Subtracting the scroll offset moves the content up as the user scrolls; start is kept to
        // measure the content height later.
        int start = area + 2 - scroll.at();
        int yy = start;

        // Icon and colour cyclers share one row, each with arrows around a preview.
        skin.panel(g, x + 6, yy, x + w - 6, yy + 24, 9.0F, false);
        int mid = x + w / 2;
        // floorMod wraps both ways: from icon 0, the left arrow gives ICONS - 1 instead of -1.
        cycler(g, x + 6, yy, mid, () -> icon = Math.floorMod(icon - 1, AppsPacket.ICONS),
                () -> icon = Math.floorMod(icon + 1, AppsPacket.ICONS));
        skin.appIcon(g, (x + 6 + mid) / 2f, yy + 12, 16.0F, ServerIcons.color(color), ServerIcons.glyph(icon));

        cycler(g, mid, yy, x + w - 6, () -> color = Math.floorMod(color - 1, AppsPacket.COLORS.length),
                () -> color = Math.floorMod(color + 1, AppsPacket.COLORS.length));
        Ui.circle(g, (mid + x + w - 6) / 2f, yy + 12, 6.0F, ServerIcons.color(color));
        yy += 30;

        Ui.text(g, tr("isaacphone.admin.app_buttons"), x + 9, yy, skin.dim());
        yy += 11;
        // One extra row for "add" while below the button limit; at the limit the panel holds only
        // the existing buttons.
        int rows = buttons.size() + (buttons.size() < AppsPacket.BUTTONS ? 1 : 0);
        skin.panel(g, x + 6, yy, x + w - 6, yy + 20 * rows, 9.0F, false);
        for (int i = 0; i < buttons.size(); i++) {
            AppsPacket.Button b = buttons.get(i);
            int index = i;
            boolean row = phone.hit(x + 6, yy, x + w - 6, yy + 20,
                    () -> phone.push(new AdminButtonPage(phone, this, index)));
            if (row) skin.rowHover(g, x + 6, yy, x + w - 6, yy + 20);
            // Kind 2 shows a globe and kind 1 a shield; anything else, including 0, shows the send
            // glyph.
            Glyph glyph = b.kind() == 2 ? Glyphs.GLOBE
                    : b.kind() == 1 ? Glyphs.SHIELD : Glyphs.SEND;
            skin.settingIcon(g, glyph, 0, x + 17, yy + 10.0F);
            Ui.text(g, Ui.clip(b.label(), w - 52), x + 29, yy + 6, skin.text());
            Glyphs.NEXT.center(g, x + w - 13, yy + 10.0F, 7.0F, row ? skin.text() : skin.faint());
            // The separator goes under every row except the panel's last.
            if (i < rows - 1) skin.panelSeparator(g, x + 29, yy + 20 - 1, x + w - 6);
            yy += 20;
        }
        if (buttons.size() < AppsPacket.BUTTONS) {
            boolean add = phone.hit(x + 6, yy, x + w - 6, yy + 20,
                    () -> phone.push(new AdminButtonPage(phone, this, -1)));
            if (add) skin.rowHover(g, x + 6, yy, x + w - 6, yy + 20);
            Glyphs.PLUS.center(g, x + 17, yy + 10.0F, 7.0F, add ? skin.accentHot() : skin.accent());
            Ui.text(g, Ui.clip(tr("isaacphone.admin.app_add_button").getString(), w - 40),
                    x + 29, yy + 6, add ? skin.accentHot() : skin.accent());
            yy += 20;
        }
        yy += 8;

        if (id >= 0) {
            skin.panel(g, x + 6, yy, x + w - 6, yy + 20, 9.0F, false);
            // The first click only arms the confirmation; the second sends the delete and leaves
            // the page.
            boolean kill = phone.hit(x + 6, yy, x + w - 6, yy + 20, () -> {
                if (!dropping) {
                    dropping = true;
                    return;
                }
                PhoneClient.act(ActionPacket.Op.APP_DELETE, String.valueOf(id));
                phone.back();
            });
            if (kill) skin.rowHover(g, x + 6, yy, x + w - 6, yy + 20);
            Ui.text(g, Ui.clip(tr(dropping ? "isaacphone.admin.again"
                    : "isaacphone.admin.app_delete").getString(), w - 26),
                    x + 13, yy + 6, skin.negative());
            // Leaving the row disarms the confirmation, so the second click must follow without
            // moving off it.
            if (!kill) dropping = false;
            yy += 26;
        }

        phone.unclip(g);
        // yy and start shift by the same scroll offset, so their difference is the content height
        // whatever the scroll position.
        scroll.content = yy - start;
        scroll.view = bottom - area;
        scroll.bar(g, skin, x + w - 3, area, bottom - area);
    }

    private void cycler(GuiGraphics g, int x0, int y0, int x1, Runnable less, Runnable more) {
        PhoneSkin skin = skin();
        // Each arrow hit area is 16 pixels wide at one end of the cycler's span and as tall as the
        // 24-pixel row.
        boolean left = phone.hit(x0, y0, x0 + 16, y0 + 24, less);
        Glyphs.BACK.center(g, x0 + 9, y0 + 12, 7.0F, left ? skin.text() : skin.dim());
        boolean right = phone.hit(x1 - 16, y0, x1, y0 + 24, more);
        Glyphs.NEXT.center(g, x1 - 9, y0 + 12, 7.0F, right ? skin.text() : skin.dim());
    }

    // Called back by AdminButtonPage to replace or append a button.
    void put(int index, AppsPacket.Button button) {
        // An index inside the list replaces that button; any other index, such as -1, appends, but
        // only below the button limit.
        if (index >= 0 && index < buttons.size()) buttons.set(index, button);
        else if (buttons.size() < AppsPacket.BUTTONS) buttons.add(button);
    }

    void drop(int index) {
        // Out-of-range indexes are ignored.
        if (index >= 0 && index < buttons.size()) buttons.remove(index);
    }

    static Component kind(int kind) {
        // The kind is clamped to 0..2 so any int can index KINDS; for example, 5 gives "link".
        return Skins.current().tr("isaacphone.admin.app_kind."
                + KINDS[Math.max(0, Math.min(2, kind))]);
    }

    /**
     * The order follows the kind numbers: 0 player, 1 op, 2 link.
     */
    static final String[] KINDS = {"player", "op", "link"};
}
