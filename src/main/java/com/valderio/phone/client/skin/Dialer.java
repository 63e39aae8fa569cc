package com.valderio.phone.client.skin;

import com.valderio.phone.client.ui.PhoneScreen;

import net.minecraft.client.gui.GuiGraphics;

/** Swappable dial-pad view. {@link #render} draws the pad and reports
 *  taps back through {@link Dial}. */
public interface Dialer {
    /** What the phone app supplies: the number being typed and the
     *  actions the pad can trigger. */
    interface Dial {
        String digits();
        void press(char c);
        void erase();
        void call();
    }

    /**
     * x and w give the horizontal span; top and bottom bound the vertical room the pad may draw
     * in.
     */
    void render(GuiGraphics g, PhoneScreen phone, PhoneSkin skin, Dial dial,
                int x, int top, int w, int bottom);
}
