package com.valderio.phone.client.ui;

import com.valderio.phone.Numbers;
import com.valderio.phone.client.AdminClient;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.AdminPacket;
import com.valderio.phone.server.Services;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

import org.jetbrains.annotations.Nullable;

/** Register or edit a service number and manage its staff. */
public class AdminServicePage extends AdminBase {
    /** The number being edited, or blank for a fresh one. */
    private String number;
    /** Set when a number was just saved here, to pick it up once the service list has it. */
    @Nullable private String pending;
    /**
     * armed holds the id string of the staff row whose remove button was tapped once, or "" when
     * none is; dropping is the same first-tap state for the delete row.
     */
    private String name = "", digits = "", armed = "";
    private boolean dropping;
    private EditBox nameBox, numberBox;

    public AdminServicePage(PhoneScreen phone, String number) {
        super(phone);
        this.number = number;
        // An unknown number leaves name and digits blank, so the page opens as an empty form.
        var s = AdminClient.service(number);
        if (s != null) {
            name = s.name();
            digits = s.number();
        }
    }

    @Override
    protected void init() {
        nameBox = phone.field(x + 13, y + 39, w - 26, name, Services.NAME);
        nameBox.m_94151_(s -> name = s);
        numberBox = phone.field(x + 13, y + 72, w - 26, digits, 10);
        // Only the characters '0' to '9' get into the number box, up to 10 of them.
        numberBox.m_94153_(s -> s.chars().allMatch(c -> c >= '0' && c <= '9'));
        numberBox.m_94151_(s -> digits = s);
        // A fresh number starts with the name.
        if (number.isEmpty()) phone.focus(nameBox);
    }

    /**
     * Called every frame from render, so the switch to the saved number happens on the first frame
     * the service list contains it. Null means a blank number or one not in the list.
     */
    @Nullable private AdminPacket.Service service() {
        // Switch to the saved number once it shows up in the service list.
        if (pending != null && AdminClient.service(pending) != null) {
            number = pending;
            pending = null;
        }
        if (number.isEmpty()) return null;
        return AdminClient.service(number);
    }

    /**
     * Needs valid digits and a non-blank name. For an existing service it also needs a change: the
     * name is compared trimmed, the digits as typed. Stored "Taxi"/"555" with name " Taxi " and
     * digits "555" is not ready.
     */
    private boolean ready(@Nullable AdminPacket.Service s) {
        if (!Numbers.valid(digits) || name.isBlank()) return false;
        return s == null || !s.name().equals(name.trim()) || !s.number().equals(digits);
    }

    private void save() {
        var s = service();
        if (!ready(s)) return;
        // The second argument is the old number, or "" for a new service. The third is digits and
        // trimmed name joined by '|', e.g. "555|Taxi".
        PhoneClient.act(ActionPacket.Op.ADMIN_SERVICE, s == null ? "" : s.number(), digits + "|" + name.trim());
        // Remembered so the page follows the new digits once the server lists them. Without it, a
        // new service would stay on the blank form after saving. Digits another listed line
        // already holds are refused by the server, so they are not followed.
        var other = AdminClient.service(digits);
        pending = other == null || other.equals(s) ? digits : null;
        phone.focus(null);
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        var skin = skin();
        var s = service();
        int top = header(g, s == null ? tr("isaacphone.admin.service_new").getString() : s.name(), true);

        boolean ok = ready(s);
        // The save button is only hit-tested when ready, so tapping it otherwise does nothing.
        boolean sv = ok && phone.hit(x + w - 24, y, x + w, y + 20, this::save);
        skin.check(g, x + w - 13, y + 10, ok, sv);

        // Name above its entry, then the number.
        Ui.text(g, tr("isaacphone.admin.service_name"), x + 9, top + 3, skin.dim());
        skin.field(g, x + 7, top + 14, x + w - 7, top + 30, nameBox.m_93696_());
        Ui.text(g, tr("isaacphone.admin.service_number"), x + 9, top + 36, skin.dim());
        skin.field(g, x + 7, top + 47, x + w - 7, top + 63, numberBox.m_93696_());

        // Staff and deletion only exist once the service is registered.
        int bottom = y + h, area = top + 70;
        // A new service gets a hint and returns before clipping, so the scroll values are left
        // untouched.
        if (s == null) {
            paragraph(g, tr("isaacphone.admin.service_first").getString(), 4, area + 2, skin.faint());
            return;
        }
        phone.clip(g, x, area, x + w, bottom);
        int start = area + 2 - scroll.at(), yy = start;
        if (!s.clash().isEmpty())
            yy = paragraph(g, tr("isaacphone.admin.clash", s.clash()).getString(), 3, yy, skin.negative()) + 4;
        // The bird account tied to the service, if any.
        var bird = s.bird().isEmpty() ? tr("isaacphone.admin.service_bird_none").getString()
                : tr("isaacphone.admin.service_bird", s.bird()).getString();
        yy = paragraph(g, bird, 4, yy, skin.faint()) + 5;

        Ui.text(g, tr("isaacphone.admin.staff", s.staff().size()), x + 9, yy, skin.dim());
        yy += 11;
        // The panel holds one row per staff member plus the add row. Three staff give 20 * 4 = 80
        // px.
        skin.panel(g, x + 6, yy, x + w - 6, yy + 20 * (s.staff().size() + 1), 9, false);
        // Becomes true only if a hovered row is armed. Otherwise armed is cleared at the end, so
        // moving off a row disarms its remove button.
        boolean keep = false;
        for (UUID id : s.staff()) {
            keep |= member(g, yy, s, id);
            skin.panelSeparator(g, x + 29, yy + 20 - 1, x + w - 6);
            yy += 20;
        }
        boolean add = phone.hit(x + 6, yy, x + w - 6, yy + 20, () ->
                phone.push(new AdminPickPage(phone, s.number())));
        if (add) skin.rowHover(g, x + 6, yy, x + w - 6, yy + 20);
        Glyphs.PLUS.center(g, x + 17, yy + 10, 7, add ? skin.accentHot() : skin.accent());
        Ui.text(g, Ui.clip(tr("isaacphone.admin.add_staff").getString(), w - 40), x + 29, yy + 6,
                add ? skin.accentHot() : skin.accent());
        yy += 26;

        yy = paragraph(g, tr("isaacphone.admin.duty_hint", s.duty()).getString(), 4, yy, skin.faint()) + 8;
        // Delete needs a second tap while the pointer stays on the row.
        skin.panel(g, x + 6, yy, x + w - 6, yy + 20, 9, false);
        // The first tap only arms the row. The second sends the delete and leaves the page.
        boolean kill = phone.hit(x + 6, yy, x + w - 6, yy + 20, () -> {
            if (!dropping) {
                dropping = true;
                return;
            }
            dropping = false;
            PhoneClient.act(ActionPacket.Op.ADMIN_SERVICE_DELETE, s.number());
            phone.back();
        });
        if (kill) skin.rowHover(g, x + 6, yy, x + w - 6, yy + 20);
        Ui.text(g, Ui.clip(tr(dropping ? "isaacphone.admin.again" : "isaacphone.admin.service_delete")
                .getString(), w - 26), x + 13, yy + 6, skin.negative());
        // Leaving the delete row disarms it, so the two taps must both land on the row.
        if (!kill) dropping = false;
        yy += 20;
        phone.unclip(g);
        if (!keep) armed = "";

        // Scroll length is everything drawn since the start, plus a 6 px bottom margin.
        scroll.content = yy + 6 - start;
        scroll.view = bottom - area;
        scroll.bar(g, skin, x + w - 3, area, bottom - area);
    }

    /** One staff row; true while its remove button is armed. */
    private boolean member(GuiGraphics g, int ry, AdminPacket.Service s, UUID id) {
        var skin = skin();
        var who = AdminClient.player(id);
        // An unknown player shows the first 8 characters of the UUID string.
        String nm = who == null ? id.toString().substring(0, 8) : who.name();
        boolean over = phone.hover(x + 6, ry, x + w - 6, ry + 20);

        skin.avatar(g, id, nm, x + 10, ry + 3, 14, skin.page());
        // Online dot.
        if (PhoneClient.online(id)) skin.online(g, x + 22, ry + 15, 1.8f, skin.page());
        // While hovered the name is clipped 18 px shorter, to make room for the trash chip.
        Ui.text(g, Ui.bold(Ui.clip(nm, w - (over ? 58 : 40))), x + 29, ry + 6, skin.text());
        // Only the hovered row shows a remove button, and a row that is not hovered never keeps
        // armed set.
        if (!over) return false;

        String key = id.toString();
        // Read before the tap handler runs, so the chip shows this frame's state before any
        // change.
        boolean confirm = armed.equals(key);
        boolean hot = phone.hit(x + w - 24, ry + 2, x + w - 8, ry + 20 - 2, () -> {
            if (!armed.equals(key)) {
                armed = key;
                phone.notice(tr("isaacphone.admin.remove_sure"));
                return;
            }
            armed = "";
            PhoneClient.act(ActionPacket.Op.ADMIN_STAFF_REMOVE, s.number(), key);
        });
        skin.iconChip(g, x + w - 16, ry + 10, Glyphs.TRASH, confirm, hot);
        return confirm;
    }

    @Override
    protected boolean key(int key, int scan, int mods) {
        // Only these two key codes save. Any other key returns false, unconsumed.
        if (key != 257 && key != 335) return false;
        save();
        return true;
    }
}
