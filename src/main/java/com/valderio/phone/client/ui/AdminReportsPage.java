/*
 * Shows AdminClient.reports as cards, each with reporter and sender, age, up to three wrapped
 * lines of text and action chips. A trash button in the header clears all reports. Confirmation is
 * keyed by the string in armed: "all" for clearing, or "mute" or "post" plus the report id for
 * chips. A first tap stores the token and shows a notice; a second tap on the same control clears
 * armed and acts. Arming another control replaces the token, so one confirmation is pending at a
 * time. Dismiss passes an empty token and acts at once.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.AdminClient;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.AdminPacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** User reports and actions on them. */
public class AdminReportsPage extends AdminBase {
    /**
     * This holds the token of the pending confirmation, or an empty string when none is pending.
     */
    private String armed = "";

    public AdminReportsPage(PhoneScreen phone) {
        super(phone);
    }

    @Override protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        int top = header(g, tr("isaacphone.admin.reports").getString(), true);
        if (loading(g, top)) return;
        List<AdminPacket.Report> list = AdminClient.reports;

        if (!list.isEmpty()) {
            boolean confirm = armed.equals("all");
            boolean hot = phone.hit(x + w - 24, y, x + w, y + 20, () -> {
                if (!armed.equals("all")) { armed = "all"; phone.notice(tr("isaacphone.admin.clear_sure")); return; }
                armed = "";
                PhoneClient.act(ActionPacket.Op.ADMIN_CLEAR_REPORTS);
            });
            // The icon stays in the negative colour while the clear-all is armed.
            Glyphs.TRASH.center(g, x + w - 12, y + 10, 9, confirm ? skin.negative() : hot ? skin.accentHot() : skin.accent());
        }
        int bottom = y + h;
        if (list.isEmpty()) {
            empty(g, Glyphs.FLAG, "isaacphone.admin.reports.none", top, bottom);
            return;
        }
        phone.clip(g, x, top, x + w, bottom);
        int start = top + 4 - scroll.at();
        int yy = start;
        for (var r : list) {
            var lines = font.m_92923_(Component.m_237113_(r.text()), w - 22);
            // Text is capped at three lines. With two lines at a pitch of 9, height is 20 + 18 +
            // 22 = 60, and the next card starts 65 below.
            int shown = Math.min(3, lines.size());
            int pitch = Ui.line(r.text());
            int height = 20 + shown * pitch + 22;
            // Off-screen cards are skipped but still counted in yy.
            if (yy + height >= top && yy <= bottom) card(g, r, lines.subList(0, shown), pitch, yy, height);
            yy += height + 5;
        }
        phone.unclip(g);
        scroll.content = yy - start;
        scroll.view = bottom - top;
        scroll.bar(g, skin, x + w - 3, top, bottom - top);
    }

    private void card(GuiGraphics g, AdminPacket.Report r, List<FormattedCharSequence> lines,
                      int pitch, int ry, int height) {
        PhoneSkin skin = skin();
        skin.panel(g, x + 6, ry, x + w - 6, ry + height, 9, false);
        Component ago = Component.m_237113_(Ui.ago(r.time()));
        String who = r.reporter() + " → " + r.sender();
        // The who text is clipped to leave room for the right-aligned age.
        Ui.text(g, Ui.clip(who, w - 26 - font.m_92852_(ago)), x + 11, ry + 6, skin.text());
        Ui.right(g, ago, x + w - 11, ry + 6, skin.dim());
        int ty = ry + 18;
        for (var line : lines) {
            g.m_280649_(font, line, x + 11, ty, skin.dim(), false);
            ty += pitch;
        }

        int by = ry + height - 20;
        int count = 2 + (r.post() ? 1 : 0);
        int gap = 4;
        // Chips split the inner width evenly. With w of 140 and three chips, width is (140 - 22 -
        // 8) / 3 = 36.
        int cw = (w - 22 - gap * (count - 1)) / count;
        int bx = x + 11;
        chip(g, bx, by, cw, "isaacphone.admin.mute_hour", false, "mute" + r.id(),
                () -> PhoneClient.act(ActionPacket.Op.ADMIN_MUTE, r.senderId().toString(), "60"));
        bx += cw + gap;
        if (r.post()) {
            chip(g, bx, by, cw, "isaacphone.admin.delete_post", true, "post" + r.id(),
                    () -> PhoneClient.act(ActionPacket.Op.ADMIN_POST_DELETE, String.valueOf(r.msg())));
            bx += cw + gap;
        }
        chip(g, bx, by, cw, "isaacphone.admin.dismiss", false, "",
                () -> PhoneClient.act(ActionPacket.Op.ADMIN_DISMISS, String.valueOf(r.id())));
    }

    private void chip(GuiGraphics g, int x0, int y0, int cw, String key, boolean danger, String token, Runnable run) {
        PhoneSkin skin = skin();
        // An empty token never arms, so that chip acts on its first tap.
        boolean confirm = !token.isEmpty() && armed.equals(token);
        boolean hot = phone.hit(x0, y0, x0 + cw, y0 + 15, () -> {
            if (!token.isEmpty() && !armed.equals(token)) {
                armed = token;
                phone.notice(tr("isaacphone.admin.again"));
                return;
            }
            armed = "";
            run.run();
        });
        // The chip is highlighted while armed, or while a danger chip is hovered.
        skin.chip(g, x0, y0, x0 + cw, y0 + 15, confirm || (danger && hot), hot);
        fit(g, tr(key), x0 + cw / 2f, y0 + 4, cw - 4, skin.chipText(confirm || (danger && hot)), false);
    }
}
