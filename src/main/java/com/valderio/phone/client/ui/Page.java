/*
 * Supplies the base for phone views. layout stores the rectangle and font that every drawing
 * helper positions against, while the hooks and input handlers default to doing nothing or
 * returning false. The helpers draw a header, a corner action, an empty note and fitted text
 * through the phone's skin. Scroll is a nested scroll offset that eases toward its target once the
 * page has set its content and view sizes.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.skin.PhoneSkin;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * One full-screen view on the phone.
 */
public abstract class Page {

    /** A computed scroll offset that glides rather than snapping. */
    protected static final class Scroll {
        /**
         * pos is the drawn offset and target is where wheel and top send it; at eases pos toward
         * target.
         */
        private float pos;
        private float target;
        /**
         * Set by the owning page; max is how far content overflows view, never below 0.
         */
        int content;
        int view;

        void wheel(double delta) {
            // Each wheel unit moves 24 pixels against the delta's sign, kept within 0 to max.
            target = Mth.m_14036_(target - (float) delta * 24f, 0f, max());
        }

        int max() {
            return Math.max(0, content - view);
        }

        /** Scrolls back to the top. */
        void top() {
            target = 0f;
        }

        int at() {
            // Target is clamped again here because content or view may have shrunk since the wheel
            // event. pos covers 35% of the remaining gap per call and snaps once under half a
            // pixel, so from 0 toward 100 it reads 35, then 58; call it once per frame.
            target = Mth.m_14036_(target, 0f, max());
            pos += (target - pos) * 0.35f;
            if (Math.abs(target - pos) < 0.5f) {
                pos = target;
            }
            return Math.round(pos);
        }

        void bar(GuiGraphics g, PhoneSkin skin, int x, int top, int height) {
            if (content <= view || max() == 0) {
                return;
            }
            // Thumb height is the visible share of the track, at least 12, so height 200, view 100
            // and content 400 give 50; it is then placed along the remaining track by pos / max.
            int bh = Math.max(12, Math.round((float) (height * view) / content));
            int by = top + Math.round((height - bh) * (pos / max()));
            skin.scrollbar(g, x, by, by + bh);
        }
    }

    protected final PhoneScreen phone;

    /**
     * Reloaded in layout, so text measurements follow the current font.
     */
    protected Font font = Ui.font();

    protected int x;
    protected int y;
    protected int w;
    protected int h;

    protected Page(PhoneScreen phone) {
        this.phone = phone;
    }

    protected PhoneSkin skin() {
        return phone.skin();
    }

    protected MutableComponent tr(String key, Object... args) {
        return phone.skin().tr(key, args);
    }

    protected void init() {
    }

    protected void tick() {
    }

    protected boolean dark() {
        return false;
    }

    /**
     * Stores the area the page draws in; the helpers below position everything from these fields.
     */
    void layout(int x, int y, int w, int h) {
        this.font = Ui.font();
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    protected void shown() {
    }

    protected void hidden() {
    }

    protected abstract void render(GuiGraphics g, int mx, int my, float partialTick);

    protected boolean scrolled(double mx, double my, double delta) {
        return false;
    }

    protected boolean dragged(double mx, double my, double dx, double dy) {
        return false;
    }

    protected void released() {
    }

    protected boolean key(int key, int scancode, int modifiers) {
        return false;
    }

    protected boolean typed(char codePoint) {
        return false;
    }

    protected void paint(GuiGraphics g, int x0, int y0, int w0, int h0) {
        skin().appBackground(g, x0, y0, w0, h0);
    }

    /**
     * The optional back button takes the top-left 24 by 20 area and calls phone.back. Dashboard
     * skins get a left-aligned heading whose room is divided by 1.15, others a centred title with
     * 50 pixels kept free; either way content starts 20 pixels below y.
     */
    protected int header(GuiGraphics g, String title, boolean back) {
        if (back) {
            boolean hot = phone.hit(x, y, x + 24, y + 20, phone::back);
            skin().back(g, x + 7, y + 5, hot);
        }
        if (skin().dashboard()) {
            int left = back ? x + 21 : x + 9;
            skin().heading(g, fitted(title, Math.round((x + w - 26 - left) / 1.15f)), left, y + 5);
            return y + 20;
        }
        skin().title(g, fitted(title, w - 50), x + w / 2, y + 6);
        return y + 20;
    }

    /** Bold while it fits, clipped plain text once it does not. */
    protected Component fitted(String text, int room) {
        // Keeps bold text when its width fits room, otherwise falls back to plain text clipped to
        // room.
        Component bold = Ui.bold(text);
        return font.m_92852_(bold) <= room ? bold : Component.m_237113_(Ui.clip(text, room));
    }

    protected void action(GuiGraphics g, Glyph glyph, float size, Runnable run) {
        // A 24 by 20 button in the top-right corner, with the glyph centred in it.
        boolean hot = phone.hit(x + w - 24, y, x + w, y + 20, run);
        skin().icon(g, glyph, x + w - 12, y + 10, size, hot);
    }

    /** The empty note: the skin's empty glyph with a line of text beneath it. */
    protected void empty(GuiGraphics g, Glyph glyph, String key, int top, int bottom) {
        // The glyph sits 10 pixels above the middle of top..bottom and the text 6 pixels below it.
        int cy = (top + bottom) / 2;
        skin().empty(g, glyph, x + w / 2f, cy - 10);
        Ui.center(g, tr(key), x + w / 2, cy + 6, skin().dim());
    }

    protected void fit(GuiGraphics g, Component text, float cx, float top, int maxWidth, int color, boolean shadow) {
        PhoneSkin.fit(g, text, cx, top, maxWidth, color, shadow);
    }
}
