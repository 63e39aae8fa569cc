package com.valderio.phone.client.skin;

import com.valderio.phone.Numbers;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.ui.EditContactPage;
import com.valderio.phone.client.ui.Glyphs;
import com.valderio.phone.client.ui.PhoneScreen;
import com.valderio.phone.client.ui.Ui;
import com.valderio.phone.net.SyncPacket;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The round-button twelve-key pad: lit translucent keys, little
 *  letters under each digit, the number at whatever size it fits,
 *  call button, backspace. The layout scales with the available room. */
public class Keypad implements Dialer {
    /**
     * KEYS and LETTERS share indices, three per row, so i % 3 is the column and i / 3 the row.
     */
    private static final String KEYS = "123456789*0#";
    private static final String[] LETTERS = {"", "ABC", "DEF", "GHI",
                                       "JKL", "MNO", "PQRS", "TUV",
                                       "WXYZ", "", "+", ""};

    /** The number in the largest font that fits, and under it the
     *  contact name or a link to add the number. Draws nothing while
     *  nothing is dialed. */
    public static void display(GuiGraphics g, PhoneScreen phone, PhoneSkin skin,
                               String dialed, int cx, int top, int w, int ink) {
        if (dialed.isEmpty()) return;
        Font font = Ui.font();
        Component shown =
                Component.m_237113_(Numbers.pretty(dialed));
        // Use doubled text only if its doubled width leaves 5 pixels each side; otherwise draw at
        // normal size, 3 pixels lower.
        if (font.m_92852_(shown) * 2 <= w - 10) {
            Ui.big(g, shown, cx, top + 3, ink, 2);
        } else {
            Ui.center(g, shown, cx, top + 6, ink);
        }
        // the contact name under it, or — for a valid number that
        // isn't known — a way to add it.
        String digits = Numbers.clean(dialed);
        String who = PhoneClient.contactName(digits);
        if (who == null) {
            // Fall back to the synced people list. There is no break, so the last entry with this
            // number wins.
            for (SyncPacket.Person p : PhoneClient.people) {
                if (p.number().equals(digits)) who = p.name();
            }
        }
        if (who != null) {
            Ui.center(g, Component.m_237113_(Ui.clip(who, w - 12)),
                    cx, top + 20, skin.dim());
        } else if (Numbers.valid(digits)) {
            Component add =
                    skin.tr("isaacphone.keypad.add");
            int aw = font.m_92852_(add);
            // The tap box pads the text by 3 pixels each side and spans 12 pixels down from top +
            // 18.
            boolean hot = phone.hit(cx - aw / 2 - 3, top + 18, cx + aw / 2 + 3, top + 30,
                    () -> phone.push(new EditContactPage(
                            phone, digits, "", true)));
            Ui.center(g, add, cx, top + 20, hot ? skin.accentHot() : skin.accent());
        }
    }

    @Override
    public void render(GuiGraphics g, PhoneScreen phone, PhoneSkin skin,
                       Dial dial, int x, int top, int w, int bottom) {
        int cx = x + w / 2;
        String dialed = dial.digits();

        display(g, phone, skin, dialed, cx, top, w, skin.text());

        // the pad takes what's left between the display and the bottom
        // edge. shrink the keys to fit rather than push the bottom row
        // off the screen; the tap targets follow the drawn keys.
        int avail = bottom - top;
        // key radius between 6 and 12, limited by the height and width left.
        int r = Math.max(6, Math.min(12, Math.min((avail - 45) / 10, (w - 36) / 7)));
        // Example: avail 165 and w 120 give min(12, 12) = 12, so r = 12, gapX 32 and gapY 27. The
        // pad needs about 45 + 10r in height, so below avail 105 the floor of 6 lets keys pass
        // bottom.
        float gapX = r * 2 + 8;
        float gapY = r * 2 + 3;
        // The first row's centre sits 32 below top, which leaves room for the number and the name
        // line.
        float gy = top + 32 + r;
        for (int i = 0; i < KEYS.length(); i++) {
            // i % 3 - 1 gives columns -1, 0 and 1 around cx.
            float kx = cx + (i % 3 - 1) * gapX;
            float ky = gy + (i / 3) * gapY;
            char c = KEYS.charAt(i);
            boolean hot = phone.hit(Math.round(kx - r), Math.round(ky - r),
                    Math.round(kx + r), Math.round(ky + r), () -> dial.press(c));
            // translucent key, brighter when hovered
            Ui.circle(g, kx, ky, r, hot ? 0x33ffffff : 0x1affffff);

            // the digit, doubled on large keys; lifted to make room for
            // the letters when they are shown.
            int scale = (r >= 10) ? 2 : 1;
            // Letters appear from r = 9 and the digit doubles from r = 10, so at r = 9 the letters
            // sit under a single-size digit.
            String letters = (r >= 9) ? LETTERS[i] : "";
            float lift = letters.isEmpty() ? 0 : 2.2f;
            Ui.big(g, Component.m_237113_(String.valueOf(c)),
                    kx + (scale == 2 ? 1 : 0.5f), ky - (3.5f * scale) - lift, skin.text(), scale);
            if (!letters.isEmpty()) {
                // Push and pop must pair, or the half scale leaks into everything drawn after.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(kx, ky + (3.6f * scale) - lift + 1.5f, 0);
                g.m_280168_().m_85841_(0.5f, 0.5f, 1f);
                Font font = Ui.font();
                // The x offset is minus half the text width in the already halved space, so the
                // letters centre on kx.
                g.m_280056_(font, letters, -font.m_92895_(letters) / 2, 0, skin.dim(), false);
                g.m_280168_().m_85849_();
            }
        }
        // bottom row: big call button, backspace if there's anything to erase
        float by = gy + 4 * gapY;
        // The call button is one pixel larger than the keys and sits in the middle column of a
        // fifth row.
        float br = r + 1;
        // Call is tappable only when cleaning leaves digits. Without them it is still drawn, but
        // never hot.
        boolean can = !Numbers.clean(dialed).isEmpty();
        boolean hot = can && phone.hit(Math.round(cx - br), Math.round(by - br), Math.round(cx + br), Math.round(by + br), dial::call);
        skin.button(g, cx, by, br, PhoneSkin.Button.CALL, hot);
        // This checks the raw string, so backspace shows even when cleaning leaves nothing to
        // call.
        if (!dialed.isEmpty()) {
            float bx = cx + gapX;
            boolean del = phone.hit(Math.round(bx - r), Math.round(by - r), Math.round(bx + r), Math.round(by + r), dial::erase);
            Glyphs.BKSP.center(g, bx, by, r * 0.8f, del ? skin.text() : skin.dim());
        }
    }
}
