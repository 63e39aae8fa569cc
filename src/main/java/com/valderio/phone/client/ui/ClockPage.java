/*
 * Draws the phone's Clock app as three tabs, keeping only UI state (current tab, alarm-editor
 * mode, picker minutes and a shared scroll offset) and reading or changing all clock data through
 * static Alarms calls. Render draws the header and current game and real time, then the tab strip,
 * then dispatches to the alarm list or picker, the timer, or the stopwatch. Each button registers
 * its action with phone.hit during drawing, so actions run from the same frame's layout.
 * Mouse-wheel input either scrolls the list or, while the alarm picker is open, changes the picked
 * time.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.Alarms;
import com.valderio.phone.client.skin.PhoneSkin;

import java.time.LocalTime;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The Clock app: alarms in game-time, a countdown timer and a stopwatch with laps. */
public class ClockPage extends Page {

    private static final String[] TABS = {"alarms", "timer", "stopwatch"};
    private static final int[] PRESETS = {1, 3, 5, 10};

    /**
     * One scroll state is shared by the alarm list and the lap list, which is why switching tabs
     * resets it.
     */
    private final Scroll scroll = new Scroll();
    private int tab;
    /** -2 = list, -1 = adding a new alarm, else the index being edited. */
    private int editing = -2;
    /**
     * Always kept in 0..1439 by the floorMod calls, so minutes / 60 is an hour 0..23 and minutes %
     * 60 a minute 0..59.
     */
    private int minutes = 360; // game-minutes of day for the alarm picker

    public ClockPage(PhoneScreen phone) {
        super(phone);
    }

    @Override
    protected void shown() {
        Alarms.quiet();
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float pt) {
        PhoneSkin skin = skin();
        int top = header(g, tr("isaacphone.app.clock").getString(), true);
        Minecraft mc = Minecraft.m_91087_();
        long day = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46468_();
        int min = Alarms.gameMinute(day);

        // For example, min = 405 gives "06:45".
        String time = "%02d:%02d".formatted(min / 60, min % 60);
        Ui.numerals(g, time, x + w / 2f, top + 2, 24f, skin.text());
        LocalTime real = LocalTime.now();
        // The first argument adds 1 so the day count starts at 1 rather than 0.
        Ui.center(g, tr("isaacphone.clock.subtitle", day / 24000 + 1,
                "%02d:%02d".formatted(real.getHour(), real.getMinute())), x + w / 2, top + 30, skin.dim());

        int ty = top + 43, cx0 = x + 6, cx1 = x + w - 6;
        // Three equal tabs with two 2px gaps fill the inner width: for a 108px span, cw = 104 / 3
        // ≈ 34.67, so the tabs start at 0, 36.67 and 73.33 from cx0.
        float cw = (cx1 - cx0 - 4) / 3f;
        for (int i = 0; i < TABS.length; i++) {
            int l = Math.round(cx0 + i * (cw + 2)), r = Math.round(l + cw);
            int a = i;
            boolean hot = phone.hit(l, ty, r, ty + 14, () -> {
                tab = a;
                // Switching tabs closes any open alarm editor and returns the shared scroll to the
                // top.
                editing = -2;
                scroll.top();
            });
            skin.segment(g, l, ty, r, ty + 14, tr("isaacphone.clock." + TABS[i]), tab == i, hot);
        }

        int body = ty + 19;
        switch (tab) {
            case 0 -> alarms(g, body);
            case 1 -> timer(g, body);
            default -> watch(g, body);
        }
    }

    // Alarms
    private void alarms(GuiGraphics g, int top) {
        PhoneSkin skin = skin();
        int cx0 = x + 6, cx1 = x + w - 6, bottom = y + h;

        // Any editing value other than -2 means the picker replaces the list, both for a new alarm
        // (-1) and an existing one.
        if (editing != -2) {
            picker(g, top);
            return;
        }
        List<Alarms.Alarm> list = Alarms.list();
        int addY = bottom - 22;
        boolean addHot = phone.hit(cx0, addY, cx1, addY + 18, () -> {
            editing = -1;
            // A new alarm starts the picker at 06:00.
            minutes = 360;
        });
        skin.wideButton(g, cx0, addY, cx1, addY + 18, tr("isaacphone.clock.new_alarm"), false, addHot);

        if (list.isEmpty()) {
            empty(g, Glyphs.ALARM, "isaacphone.clock.no_alarms", top, addY - 4);
            // This returns before clip is called, so no unclip is needed on this path.
            return;
        }

        int scrollY = scroll.at();
        phone.clip(g, x, top, x + w, addY - 4);
        int ry = top - scrollY;
        for (int i = 0; i < list.size(); i++) {
            Alarms.Alarm a = list.get(i);
            int idx = i;
            // The row's hit area stops 30px short of the right edge, leaving that part to the
            // on/off toggle, so tapping the toggle does not open the editor.
            boolean hot = phone.hit(cx0, ry, cx1 - 30, ry + 32, () -> {
                editing = idx;
                minutes = a.minutes();
            });
            skin.panel(g, cx0, ry, cx1, ry + 32, 9, hot);
            Ui.numerals(g, a.label(), cx0 + 8 + Ui.numeralWidth(a.label(), 12f) / 2f, ry + 5, 12f, a.on() ? skin.text() : skin.faint());
            Ui.text(g, tr("isaacphone.clock.daily"), cx0 + 8, ry + 20, skin.dim());
            // The toggle writes back a new Alarm with the same time and the flag flipped at the
            // same index.
            phone.hit(cx1 - 28, ry + 8, cx1 - 4, ry + 24, () -> Alarms.put(idx, new Alarms.Alarm(a.minutes(), !a.on())));
            skin.toggle(g, cx1 - 26, ry + 11, a.on());
            ry += 36;
        }
        phone.unclip(g);
        // Total list height independent of scrolling: three alarms give 3 × 36 = 108, including
        // the 4px gap after the last row.
        scroll.content = ry + scrollY - top;
        scroll.view = addY - 4 - top;
    }

    private void picker(GuiGraphics g, int top) {
        PhoneSkin skin = skin();
        int cx0 = x + 6, cx1 = x + w - 6, cx = x + w / 2;

        skin.panel(g, cx0, top, cx1, top + 62, 10, false);
        String hh = "%02d".formatted(minutes / 60), mm = "%02d".formatted(minutes % 60);
        float hx = cx - 20, mx = cx + 20;
        Ui.numerals(g, hh, hx, top + 19, 22f, skin.text());
        Ui.numerals(g, ":", cx, top + 19, 22f, skin.dim());
        Ui.numerals(g, mm, mx, top + 19, 22f, skin.text());
        // The upper and lower steppers under the hours move by an hour, those under the minutes by
        // 5 minutes; floorMod wraps, so 00:00 minus an hour gives 23:00.
        step(g, hx, top + 9, true, () -> minutes = Math.floorMod(minutes + 60, 1440));
        step(g, hx, top + 53, false, () -> minutes = Math.floorMod(minutes - 60, 1440));
        step(g, mx, top + 9, true, () -> minutes = Math.floorMod(minutes + 5, 1440));
        step(g, mx, top + 53, false, () -> minutes = Math.floorMod(minutes - 5, 1440));
        Ui.center(g, tr("isaacphone.clock.game_time"), cx, top + 67, skin.dim());

        int sy = top + 82;
        boolean save = phone.hit(cx0, sy, cx1, sy + 18, () -> {
            // The current editing value is passed through as the index, so -1 goes to Alarms.put
            // for a new alarm and a list index replaces that entry; every save is stored enabled.
            Alarms.put(editing, new Alarms.Alarm(minutes, true));
            editing = -2;
        });
        skin.wideButton(g, cx0, sy, cx1, sy + 18, tr("isaacphone.clock.save"), true, save);
        sy += 22;
        int hw = (cx1 - cx0 - 4) / 2;
        boolean cancel = phone.hit(cx0, sy, cx0 + hw, sy + 18, () -> editing = -2);
        skin.wideButton(g, cx0, sy, cx0 + hw, sy + 18, tr("isaacphone.clock.cancel"), false, cancel);
        // Delete appears only when an existing alarm is being edited, never for a new one.
        if (editing >= 0) {
            boolean del = phone.hit(cx1 - hw, sy, cx1, sy + 18, () -> {
                Alarms.remove(editing);
                editing = -2;
            });
            skin.chip(g, cx1 - hw, sy, cx1, sy + 18, true, del);
            fit(g, tr("isaacphone.clock.delete"), cx1 - hw / 2f, sy + 5, hw - 4, skin.chipText(true), false);
        }
    }

    private void step(GuiGraphics g, float x, int y, boolean up, Runnable run) {
        boolean hot = phone.hit(Math.round(x - 9), y - 7, Math.round(x + 9), y + 7, run);
        Ui.circle(g, x, y, 6.5f, hot ? 0x33FFFFFF : 0x14FFFFFF);
        int color = hot ? skin().text() : skin().dim();
        // The up stepper draws a plus glyph; the down stepper draws a thin horizontal bar instead.
        if (up) Glyphs.PLUS.center(g, x, y, 7f, color);
        else Ui.round(g, x - 3f, y - 0.7f, x + 3f, y + 0.7f, 0.7f, color);
    }

    // Timer
    private void timer(GuiGraphics g, int top) {
        PhoneSkin skin = skin();
        int cx0 = x + 6, cx1 = x + w - 6;
        long ms = Alarms.timerRemaining();
        String text = clockOf(ms, false);
        Ui.numerals(g, text, x + w / 2f, top + 8, 28f, Alarms.timerRunning() ? skin.text() : skin.dim());

        int ry = top + 46;
        // Fresh means neither running nor paused; only then can the duration be changed, and Reset
        // appears only when it is not fresh.
        boolean fresh = !Alarms.timerRunning() && !Alarms.timerPaused();
        if (fresh) {
            // Four segments with three 2px gaps share the width, hence the 6 subtracted before
            // dividing by 4.
            float cw = (cx1 - cx0 - 6) / 4f;
            for (int i = 0; i < PRESETS.length; i++) {
                int l = Math.round(cx0 + i * (cw + 2)), r = Math.round(l + cw);
                // Preset minutes become milliseconds: 5 gives 300,000. A preset is highlighted
                // only when the set duration equals it exactly, so after a ±1:00 adjustment that
                // lands between presets none is lit.
                long v = PRESETS[i] * 60_000L;
                boolean hot = phone.hit(l, ry, r, ry + 14, () -> Alarms.setTimer(v));
                skin.segment(g, l, ry, r, ry + 14, tr("isaacphone.clock.minutes_short", PRESETS[i]), Alarms.timerSet() == v, hot);
            }
            ry += 18;
            int hw = (cx1 - cx0 - 4) / 2;
            boolean lowHot = phone.hit(cx0, ry, cx0 + hw, ry + 14, () -> Alarms.setTimer(Alarms.timerSet() - 60_000L));
            skin.segment(g, cx0, ry, cx0 + hw, ry + 14, Component.m_237113_("\u22121:00"), false, lowHot);
            boolean hiHot = phone.hit(cx1 - hw, ry, cx1, ry + 14, () -> Alarms.setTimer(Alarms.timerSet() + 60_000L));
            skin.segment(g, cx1 - hw, ry, cx1, ry + 14, Component.m_237113_("+1:00"), false, hiHot);
            ry += 22;
        }

        String key = Alarms.timerRunning() ? "pause" : Alarms.timerPaused() ? "resume" : "start";
        // The label follows the state (pause, resume or start), but the same startTimer call is
        // bound in all three cases.
        boolean start = phone.hit(cx0, ry, cx1, ry + 18, Alarms::startTimer);
        skin.wideButton(g, cx0, ry, cx1, ry + 18, tr("isaacphone.clock." + key), true, start);
        if (!fresh) {
            ry += 22;
            boolean reset = phone.hit(cx0, ry, cx1, ry + 18, Alarms::resetTimer);
            skin.wideButton(g, cx0, ry, cx1, ry + 18, tr("isaacphone.clock.reset"), false, reset);
        }
    }

    // Stopwatch
    private void watch(GuiGraphics g, int top) {
        PhoneSkin skin = skin();
        int cx0 = x + 6, cx1 = x + w - 6;
        String text = clockOf(Alarms.watchElapsed(), true);
        Ui.numerals(g, text, x + w / 2f, top + 8, 24f, skin.text());

        int ry = top + 42, hw = (cx1 - cx0 - 4) / 2;
        boolean running = Alarms.watchRunning();
        boolean go = phone.hit(cx0, ry, cx0 + hw, ry + 18, Alarms::toggleWatch);
        skin.wideButton(g, cx0, ry, cx0 + hw, ry + 18, tr("isaacphone.clock." + (running ? "stop" : "start")), true, go);
        boolean mark = phone.hit(cx1 - hw, ry, cx1, ry + 18, Alarms::lapOrReset);
        skin.wideButton(g, cx1 - hw, ry, cx1, ry + 18, tr("isaacphone.clock." + (running ? "lap" : "reset")), false, mark);

        ry += 24;
        int bottom = y + h, scrollY = scroll.at();
        phone.clip(g, x, ry, x + w, bottom);
        int ly = ry - scrollY, n = Alarms.LAPS.size();
        for (int i = 0; i < n; i++) {
            // Laps are numbered n - i, so the first list entry gets the highest number.
            Ui.text(g, tr("isaacphone.clock.lap_n", n - i), cx0 + 4, ly + 2, skin.dim());
            Ui.right(g, Component.m_237113_(clockOf(Alarms.LAPS.get(i), true)), cx1 - 4, ly + 2, skin.text());
            skin.separator(g, cx0, ly + 13, cx1);
            ly += 15;
        }
        phone.unclip(g);
        scroll.content = ly + scrollY - ry;
        scroll.view = bottom - ry;
    }

    /**
     * Formats milliseconds; with cs, times under an hour show hundredths, otherwise partial
     * seconds are rounded up. Examples: 1,500 with cs gives "00:01.50", without gives "00:02";
     * 3,725,000 gives "1:02:05".
     */
    static String clockOf(long ms, boolean cs) {
        long s = ms / 1000, hr = s / 3600, mi = s / 60 % 60, se = s % 60;
        if (cs) {
            long hund = ms / 10 % 100;
            return hr > 0 ? "%d:%02d:%02d".formatted(hr, mi, se) : "%02d:%02d.%02d".formatted(mi, se, hund);
        }
        // Rounding up keeps a countdown from showing 00:00 while time remains: 59,999 ms becomes
        // 60 s, shown as "01:00".
        if (ms % 1000 > 0) {
            s = (ms + 999) / 1000;
            hr = s / 3600;
            mi = s / 60 % 60;
            se = s % 60;
        }
        return hr > 0 ? "%d:%02d:%02d".formatted(hr, mi, se) : "%02d:%02d".formatted(mi, se);
    }

    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        if (tab == 0 && editing != -2) {
            // wheel adjusts the picked time: left half = hours, right half = minutes
            int cx = x + w / 2;
            // On the minute side the wheel moves by 1 minute, finer than the 5-minute stepper
            // buttons.
            int step = mx < cx ? 60 : 1;
            minutes = Math.floorMod(minutes + (delta > 0 ? step : -step), 1440);
            return true;
        }
        // The wheel is always consumed, even when a tab has nothing to scroll.
        scroll.wheel(delta);
        return true;
    }
}
