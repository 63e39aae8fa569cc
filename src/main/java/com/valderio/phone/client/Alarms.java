/*
 * Keeps the phone's clock features as static client state: alarms stored as strings in
 * `ClientConfig.ALARMS`, a countdown timer and a stopwatch. Alarm reads and edits always reparse
 * the config through `list`, and edits rewrite the whole list through `save`. `tick` has to be
 * called once per game tick: it compares the game minute with the previous call to fire passed
 * alarms, ends the timer when its millisecond deadline passes, and spaces out queued rings. The
 * timer and stopwatch are measured against `Util.m_137550_()`.
 */
package com.valderio.phone.client;

import com.valderio.phone.client.skin.Skins;
import com.valderio.phone.client.ui.Glyphs;
import com.valderio.phone.client.ui.PhoneScreen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

/** Alarms on the game's clock, and the phone's stopwatch and timer. */
public final class Alarms
{
    /**
     * The toast background colour used for both alarm and timer rings.
     */
    public static final int COLOR = 0xFF3B3E52;

    public record Alarm(int minutes, boolean on)
    {
        public String label()
        {
            // For example, 450 minutes gives "07:30".
            return String.format("%02d:%02d", minutes / 60, minutes % 60);
        }
    }

    /**
     * -1 means there is no earlier reading yet, so the first tick after a reset only records the
     * minute and fires nothing.
     */
    private static int lastMinute = -1;
    /**
     * Rings still to play. `ringClock` counts ticks down to the next one.
     */
    private static int ringsLeft;
    private static int ringClock;

    /** Reads the saved alarms fresh from the config, skipping malformed entries, sorted by time. */
    public static List<Alarm> list()
    {
        List<Alarm> out = new ArrayList<>();
        for (String s : ClientConfig.ALARMS.get())
        {
            // For example, "-0730" is switched off and parses from "0730".
            boolean on = !s.startsWith("-");
            String time = on ? s : s.substring(1);
            try
            {
                // "0730" gives h=7 and m=30, which is 450 minutes. A string that is too short or
                // not numeric throws and is skipped, and values such as "2460" fail the range
                // check.
                int h = Integer.parseInt(time.substring(0, 2));
                int m = Integer.parseInt(time.substring(2, 4));
                if (h < 24 && m < 60) out.add(new Alarm(h * 60 + m, on));
            }
            catch (RuntimeException ignored) {}
        }
        // Callers' indices refer to this sorted order, so `put` and `remove` index into the list
        // sorted by time.
        out.sort(Comparator.comparingInt(Alarm::minutes));
        return out;
    }

    public static void save(List<Alarm> alarms)
    {
        List<String> out = new ArrayList<>();
        for (Alarm a : alarms)
            out.add((a.on() ? "" : "-") + String.format("%02d%02d", a.minutes() / 60, a.minutes() % 60));
        ClientConfig.ALARMS.set(out);
        ClientConfig.SPEC.save();
    }

    public static void put(int index, Alarm alarm)
    {
        List<Alarm> all = list();
        // An index outside the list appends instead. Because `save` writes only parsed entries,
        // malformed strings in the config are dropped by any edit.
        if (index >= 0 && index < all.size()) all.set(index, alarm);
        else all.add(alarm);
        save(all);
    }

    public static void remove(int index)
    {
        List<Alarm> all = list();
        // An out-of-range index removes nothing, but the list is still rewritten.
        if (index >= 0 && index < all.size()) all.remove(index);
        save(all);
    }

    /** Minutes since midnight on the game clock, where game time 0 is six in the morning. */
    public static int gameMinute(long dayTime)
    {
        // dayTime 0 gives t=6000, so 6000*1440/24000 = 360 (06:00). dayTime 18000 wraps to 0,
        // which is midnight. `floorMod` keeps negative times in the 0 to 23999 range.
        long t = Math.floorMod(dayTime + 6000L, 24000L);
        return (int) (t * 1440L / 24000L);
    }

    /** Fires alarms the game clock has passed, finishes the timer and plays pending rings. */
    public static void tick()
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null)
        {
            lastMinute = -1;
            ringsLeft = 0;
            return;
        }

        int now = gameMinute(mc.f_91073_.m_46468_());
        if (lastMinute >= 0 && now != lastMinute)
        {
            // The gap wraps across midnight: lastMinute 1430 and now 5 give span 15.
            int span = Math.floorMod(now - lastMinute, 1440);
            // a jump of half a day or more sets off no alarms
            if (span > 0 && span < 720)
                for (Alarm a : list())
                {
                    if (!a.on()) continue;
                    // first one to hit wins, checked in order
                    int onAt = Math.floorMod(a.minutes() - lastMinute, 1440);
                    if (onAt > 0 && onAt <= span)
                    {
                        ring(Skins.current().tr("isaacphone.clock.alarm").getString(), a.label());
                        break;
                    }
                }
        }
        lastMinute = now;

        if (timerEnd > 0 && Util.m_137550_() >= timerEnd)
        {
            // Clearing both fields first makes the timer fire once and then show `timerSet` again.
            timerEnd = 0;
            timerLeft = 0;
            ring(Skins.current().tr("isaacphone.clock.timer").getString(),
                 Skins.current().tr("isaacphone.clock.timer_done").getString());
        }

        if (ringsLeft <= 0) return;
        // opening the phone stops the ringing
        if (mc.f_91080_ instanceof PhoneScreen) { ringsLeft = 0; return; }
        // `ring` sets `ringClock` to 0, so the first tone plays on the next tick and then every 50
        // ticks until `ringsLeft` reaches 0.
        if (--ringClock <= 0)
        {
            Tones.ringtone(ClientConfig.RINGTONE.get());
            ringClock = 50;
            ringsLeft--;
        }
    }

    static void ring(String from, String body)
    {
        // a toast, then five rings one every 50 ticks
        PhoneToast.app(Glyphs.ALARM, COLOR, from, body);
        ringsLeft = 5;
        ringClock = 0;
    }

    public static boolean ringing() { return ringsLeft > 0; }

    public static void quiet() { ringsLeft = 0; }

    // TIMER ---------------------------------------------------------------------

    private static long timerEnd;   // millis when it ends, 0 while stopped
    private static long timerLeft;  // what's left while paused
    /**
     * The default is 300000 ms, which is five minutes.
     */
    private static long timerSet = 300000L;

    public static boolean timerRunning() { return timerEnd > 0; }

    public static long timerRemaining()
    {
        // Running: time to the deadline. Paused: the stored remainder. Stopped: the full set
        // duration.
        if (timerEnd > 0) return Math.max(0L, timerEnd - Util.m_137550_());
        return timerLeft > 0 ? timerLeft : timerSet;
    }

    public static long timerSet() { return timerSet; }

    public static void setTimer(long ms)
    {
        // The duration cannot be changed while the timer is running.
        if (timerEnd > 0) return;
        // The value is clamped to 10 s through 5 h, so setTimer(5000) stores 10000.
        timerSet = Math.max(10000L, Math.min(18000000L, ms));
        timerLeft = 0;
    }

    public static void startTimer()
    {
        // This acts as a toggle: while running, it pauses by storing the remainder and clearing
        // the deadline.
        if (timerEnd > 0)
        {
            timerLeft = Math.max(0L, timerEnd - Util.m_137550_());
            timerEnd = 0;
        }
        else
        {
            // Resumes from a paused remainder if there is one, otherwise starts a full run.
            timerEnd = Util.m_137550_() + (timerLeft > 0 ? timerLeft : timerSet);
        }
    }

    public static void resetTimer()
    {
        timerEnd = 0;
        timerLeft = 0;
    }

    public static boolean timerPaused() { return timerEnd == 0 && timerLeft > 0; }

    // STOPWATCH -----------------------------------------------------------------

    private static long watchStart;
    /**
     * Time from earlier runs of the stopwatch. `watchStart` is 0 while stopped.
     */
    private static long watchBanked;

    public static final java.util.List<Long> LAPS = new java.util.ArrayList<>();

    public static boolean watchRunning() { return watchStart > 0; }

    public static long watchElapsed()
    {
        return watchBanked + (watchStart > 0 ? Util.m_137550_() - watchStart : 0);
    }

    public static void toggleWatch()
    {
        if (watchStart > 0)
        {
            watchBanked += Util.m_137550_() - watchStart;
            watchStart = 0;
        }
        else watchStart = Util.m_137550_();
    }

    public static void lapOrReset()
    {
        if (watchStart > 0)
        {
            // The newest lap goes first, and only 20 are kept, so the oldest is dropped.
            LAPS.add(0, watchElapsed());
            if (LAPS.size() > 20) LAPS.remove(LAPS.size() - 1);
        }
        else
        {
            // This branch runs only while stopped: banked time and laps are cleared.
            watchBanked = 0;
            LAPS.clear();
        }
    }

    private Alarms() {}
}
