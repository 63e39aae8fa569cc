/*
 * Builds a weather snapshot of a level for a player and forecasts the steps that follow it.
 * forecast reads a sky flag, a cycle game rule and five values from ServerLevelData into a
 * WeatherPacket, and send pushes that packet to one player. now and changes read the packet back:
 * now gives the current CLEAR, RAIN or STORM code, and changes subtracts the ticks elapsed since
 * the snapshot from the stored timers to list at most two upcoming changes. The codes are plain
 * ints, so now, state and Change.to share one numbering.
 */
package com.valderio.phone.server;

import com.valderio.phone.net.Net;
import com.valderio.phone.net.WeatherPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.ServerLevelData;

public final class Weather {
    private Weather() {
    }

    public static final int CLEAR = 0;
    public static final int RAIN = 1;
    public static final int STORM = 2;

    /**
     * One predicted step, where ticks is how many ticks from now, after subtracting elapsed, until
     * the weather switches to the code in to.
     */
    public record Change(long ticks, int to) {
    }

    public static int now(WeatherPacket w) {
        // Rain decides first, so thunder without rain still reads as CLEAR.
        return !w.raining() ? CLEAR : w.thundering() ? STORM : RAIN;
    }

    // Predicts the upcoming weather steps from the level's rain and thunder timers.
    public static List<Change> changes(WeatherPacket w, long elapsed) {
        List<Change> out = new ArrayList<>();
        // Without sky, or with the weather cycle off, no change is predicted and the list stays
        // empty.
        if (!w.sky() || !w.cycle()) {
            return out;
        }
        // A positive clear timer yields a single STORM step one tick after it expires; for
        // example, clear 100 and elapsed 40 give Change(61, STORM), and a timer already run out
        // gives nothing.
        if (w.clear() > 0) {
            long clear = w.clear() - elapsed;
            if (clear > 0) {
                out.add(new Change(clear + 1L, STORM));
            }
            return out;
        }
        long rain = w.rain() - elapsed;
        long thunder = w.thunder() - elapsed;
        // If either timer has run out since the snapshot, no step is predicted.
        if (rain <= 0 || thunder <= 0) {
            return out;
        }

        boolean raining = w.raining();
        boolean thundering = w.thundering();
        int shown = now(w);
        // Thunder flips first, or on the same tick as rain; a strictly earlier thunder flip is
        // listed on its own, and a tie lists only the combined result at the rain flip.
        if (thunder <= rain) {
            thundering = !thundering;
            if (thunder < rain) {
                int next = state(raining, thundering);
                if (next != shown) {
                    shown = next;
                    out.add(new Change(thunder, next));
                }
            }
            // At the rain flip, thunder counts as on only if it just turned on and the gap rain -
            // thunder is under 3600; for example, dry and calm with thunder 500 and rain 2000, the
            // thunder flip shows no change (still CLEAR), the gap 1500 passes, and Change(2000,
            // STORM) is listed.
            boolean known = rain - thunder < (thundering ? 3600 : 12000);
            int next = state(!raining, known && thundering);
            if (next != shown) {
                out.add(new Change(rain, next));
            }
        } else {
            // Rain flips first, and the thunder flip is listed only when it falls under 12000
            // ticks after it; each step is added only if it changes the visible code, so thunder
            // toggling while dry adds nothing.
            raining = !raining;
            int next = state(raining, thundering);
            if (next != shown) {
                shown = next;
                out.add(new Change(rain, next));
            }
            if (thunder - rain < 12000) {
                next = state(raining, !thundering);
                if (next != shown) {
                    out.add(new Change(thunder, next));
                }
            }
        }
        return out;
    }

    private static int state(boolean raining, boolean thundering) {
        return !raining ? CLEAR : thundering ? STORM : RAIN;
    }

    public static void send(ServerPlayer player) {
        Net.toPlayer(player, forecast(player.m_284548_()));
    }

    public static WeatherPacket forecast(ServerLevel level) {
        // sky is true only when the first dimension-type flag holds and the second does not, and
        // changes predicts nothing unless sky and cycle are both true.
        boolean sky = level.m_6042_().f_223549_() && !level.m_6042_().f_63856_();
        boolean cycle = level.m_46469_().m_46207_(GameRules.f_46150_);

        if (level.m_6106_() instanceof ServerLevelData data) {
            return new WeatherPacket(sky, cycle,
                    data.m_6537_(), data.m_6531_(), data.m_6558_(),
                    data.m_6533_(), data.m_6534_());
        }
        // Without the weather timers only the current weather is sent, with no cycle.
        return new WeatherPacket(sky, false, 0, 0, 0, level.m_46471_(), level.m_46470_());
    }
}
