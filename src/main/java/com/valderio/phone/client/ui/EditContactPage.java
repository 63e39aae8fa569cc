package com.valderio.phone.client.ui;

import com.valderio.phone.Numbers;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.net.ActionPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Add or edit a saved contact: a name and a number, saved together. */
public class EditContactPage extends Page {

    /** The number the contact was opened with, or "" for a blank contact. */
    private final String original;
    private final boolean fresh;

    private String name;
    private String number;

    private EditBox nameBox;
    private EditBox numberBox;

    /**
     * Open the editor. {@code fresh} means the contact is new: it picks the
     * header title and keeps saving from deleting the entry under the original number.
     */
    public EditContactPage(PhoneScreen phone, String number, String name, boolean fresh) {
        super(phone);
        // original is kept as given and compared later with cleaned digits, while the field shows
        // the pretty form.
        this.original = number;
        this.number = Numbers.pretty(number);
        this.name = name;
        this.fresh = fresh;
    }

    @Override
    protected void init() {
        nameBox = phone.field(x + 13, y + 45, w - 26, name, 32);
        nameBox.m_94151_(s -> name = s);
        numberBox = phone.field(x + 13, y + 81, w - 26, number, 13);
        // The predicate accepts only digits, dashes and spaces, so other typed characters never
        // reach the field.
        numberBox.m_94153_(s -> s.chars().allMatch(c -> (c >= '0' && c <= '9') || c == '-' || c == ' '));
        numberBox.m_94151_(s -> number = s);
        // A blank contact being filled in starts on the number; renaming one starts on the name.
        phone.focus(original.isEmpty() ? numberBox : nameBox);
    }

    private boolean valid() {
        // Validity is judged on cleaned digits, so formatting characters don't count.
        return Numbers.valid(Numbers.clean(number));
    }

    /** Write the contact down, dropping the old entry too when the number changed. */
    private void save() {
        // With an invalid number, saving does nothing, including from Enter.
        if (!valid()) return;
        String digits = Numbers.clean(number);
        // Reformatting alone doesn't delete, because original is compared against cleaned digits.
        // The old entry goes before the new one is saved.
        if (!fresh && !original.isEmpty() && !original.equals(digits)) {
            PhoneClient.act(ActionPacket.Op.DELETE, original);
        }
        PhoneClient.act(ActionPacket.Op.SAVE, digits, name.trim());
        // After going back, a contact page still on the old number is replaced by one for the new
        // number.
        phone.back();
        if (phone.page() instanceof ContactPage cp && !cp.number.equals(digits) && cp.number.equals(original)) {
            phone.swap(new ContactPage(phone, digits));
        }
        phone.notice(tr("isaacphone.notice.saved"));
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float pt) {
        Component cancel = tr("isaacphone.edit.cancel");
        boolean cancelHot = phone.hit(x, y, x + font.m_92852_(cancel) + 12, y + 20, phone::back);
        Ui.text(g, cancel, x + 7, y + 6, cancelHot ? skin().accentHot() : skin().accent());

        Component save = Ui.strong(tr("isaacphone.edit.save"));
        int saveW = font.m_92852_(save);
        boolean ok = valid();
        // The hit is registered only when valid, so a greyed Save can't be clicked.
        boolean saveHot = ok && phone.hit(x + w - saveW - 12, y, x + w, y + 20, this::save);
        Ui.right(g, save, x + w - 7, y + 6, !ok ? skin().faint() : saveHot ? skin().accentHot() : skin().accent());

        // Room between both buttons with margins. The title is skipped when it doesn't fit.
        int avail = w - font.m_92852_(cancel) - saveW - 30;
        String title = tr(fresh ? "isaacphone.edit.new" : "isaacphone.edit.title").getString();
        if (font.m_92895_(title) <= avail) skin().title(g, Ui.bold(title), x + w / 2, y + 6);

        // An unnamed contact shows its formatted number as the name placeholder.
        box(g, "isaacphone.edit.name", y + 29, nameBox, name.isEmpty() ? Numbers.pretty(Numbers.clean(number)) : "");
        box(g, "isaacphone.edit.number", y + 65, numberBox, "");
    }

    /** A small caption over a field, with a placeholder shown while it is empty. */
    private void box(GuiGraphics g, String label, int top, EditBox field, String placeholder) {
        Ui.text(g, tr(label), x + 9, top, skin().dim());
        skin().field(g, x + 7, top + 11, x + w - 7, top + 27, field.m_93696_());
        if (field.m_94155_().isEmpty() && !placeholder.isEmpty()) {
            Ui.text(g, Ui.clip(placeholder, w - 30), x + 14, top + 16, skin().faint());
        }
    }

    @Override
    protected boolean key(int key, int scan, int mods) {
        // GLFW Enter and keypad Enter both save.
        if (key == 257 || key == 335) {
            save();
            return true;
        }
        // Tab switches focus between the two fields.
        if (key == 258) {
            phone.focus(nameBox.m_93696_() ? numberBox : nameBox);
            return true;
        }
        return false;
    }
}
