/*
 * Lets an admin compose an announcement from a sender field and a multi-line editor, each mirrored
 * into a string on the page. Sending saves the trimmed sender to client config, sends an
 * ADMIN_ANNOUNCE action with sender and trimmed text, then leaves the page. Since the strings
 * outlive the widgets, write can run before init and the widgets start from them.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.ClientConfig;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.server.Messaging;
import com.valderio.phone.server.News;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

/** Compose an admin announcement under a chosen sender name. */
public class AnnouncePage extends Page {
    private EditBox fromBox;
    private BirdEditor editor;
    /**
     * Starting from the saved config value makes the last used sender carry over to the next
     * announcement.
     */
    private String from = ClientConfig.ANNOUNCE_FROM.get(), text = "";

    public AnnouncePage(PhoneScreen phone) { super(phone); }

    @Override
    protected void init() {
        int top = y + 33 + 6 + 6;
        fromBox = phone.field(x + 13, top, w - 26, from, News.MAX_FROM);
        fromBox.m_94151_(s -> from = s);
        editor = phone.widget(new BirdEditor(font, x + 8, top + 34, w - 16, 56,
                tr("isaacphone.announce.hint")));
        editor.m_239313_(Messaging.MAX_TEXT);
        editor.m_240159_(text);
        editor.m_239273_(s -> text = s);
        // The message gets focus first.
        phone.focus(editor);
    }

    /** Pre-fill sender and message. */
    public void write(String sender, String message) {
        from = sender;
        text = message;
        // Both widgets are null until init runs; the fields alone then carry the values into init.
        if (fromBox != null) fromBox.m_94144_(sender);
        if (editor != null) editor.m_240159_(message);
    }

    private void send() {
        // Only blank text stops sending; a blank sender is still sent, trimmed to empty.
        if (text.isBlank()) return;
        ClientConfig.ANNOUNCE_FROM.set(from.trim());
        ClientConfig.SPEC.save();
        PhoneClient.act(ActionPacket.Op.ADMIN_ANNOUNCE, from.trim(), text.trim());
        phone.back();
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        var skin = skin();
        boolean backOver = phone.hit(x, y, x + 24, y + 20, phone::back);
        skin.back(g, x + 7, y + 5, backOver);

        var sendL = Ui.strong(tr("isaacphone.announce.send"));
        int sendW = font.m_92852_(sendL);
        boolean ready = !text.isBlank();
        // The send area is only hit-tested while text is non-blank, so tapping the faint label
        // does nothing.
        boolean over = ready && phone.hit(x + w - sendW - 12, y, x + w, y + 20, this::send);
        Ui.right(g, sendL, x + w - 7, y + 6, !ready ? skin.faint() : over ? skin.accentHot() : skin.accent());
        // The title is drawn only when it fits between the back and send buttons.
        var title = Ui.bold(tr("isaacphone.admin.announce").getString());
        // Room is reserved for the send label on both sides so the title stays centred: with w=140
        // and sendW=30, the title must be at most 140 - 88 = 52 pixels wide.
        if (font.m_92852_(title) <= w - 2 * (sendW + 14)) skin.title(g, title, x + w / 2, y + 6);

        int top = y + 28;
        Ui.text(g, tr("isaacphone.announce.from"), x + 9, top + 1, skin.dim());
        skin.field(g, x + 7, top + 12, x + w - 7, top + 28, fromBox.m_93696_());
        // Placeholder shown only while the sender is empty.
        if (from.isEmpty()) Ui.text(g, Ui.clip(tr("isaacphone.news.title").getString(), w - 30), x + 14, top + 17, skin.faint());

        Ui.text(g, tr("isaacphone.announce.message"), x + 9, top + 35, skin.dim());
        skin.field(g, x + 6, top + 46, x + w - 6, top + 109, editor.m_93696_());

        // Wrapped note below the message field.
        int ty = top + 123;
        var note = tr("isaacphone.announce.note");
        int line = Ui.line(note);
        for (var chunk : font.m_92923_(note, w - 16)) {
            g.m_280649_(font, chunk, x + 9, ty, skin.faint(), false);
            ty += line;
        }
    }
}
