package com.valderio.phone.server;

import com.valderio.phone.Numbers;
import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;

import org.jetbrains.annotations.Nullable;

/**
 * The configured service numbers ("number|duty|name" lines in the config)
 * and who is on duty for each.
 */
public final class Services {

    /** The most entries honoured. */
    public static final int MOST = 20;
    /** Longest service name kept. */
    public static final int NAME = 32;

    /** One configured service; {@code duty} names who answers it. */
    public record Service(String number, String duty, String name) {
        String line() {
            return number + "|" + duty + "|" + name;
        }
    }

    /** Parse one config line; anything broken is skipped, not repaired. */
    @Nullable
    public static Service parse(String line) {
        // The -1 limit keeps trailing empty fields, so "100|staff|" splits into three parts and is
        // rejected for its empty name instead of being read as two parts.
        String[] parts = line.split("\\|", -1);
        if (parts.length != 3) {
            return null;
        }
        String number = Numbers.clean(parts[0]);
        String duty = parts[1].trim();
        String name = parts[2].trim();
        // The number must already equal its cleaned form once trimmed; a raw number that clean
        // would change is skipped, not stored cleaned.
        if (!Numbers.valid(number) || !number.equals(parts[0].trim())
                || duty.isEmpty() || name.isEmpty()) {
            return null; // exact triple only — the number must already be clean
        }
        // Names longer than NAME are cut to their first 32 characters.
        return new Service(number, duty, name.length() > NAME ? name.substring(0, NAME) : name);
    }

    /**
     * The config is parsed again on every call, so lookups always see the current list and broken
     * lines simply never appear.
     */
    public static List<Service> all() {
        List<Service> out = new ArrayList<>();
        for (String line : PhoneConfig.SERVICES.get()) {
            Service service = parse(line);
            if (service != null) {
                out.add(service);
            }
        }
        return out;
    }

    @Nullable
    public static Service find(String number) {
        // When numbers repeat, the first matching config line wins.
        for (Service service : all()) {
            if (service.number().equals(number)) {
                return service;
            }
        }
        return null;
    }

    @Nullable
    public static Service byDuty(String duty) {
        // When duties repeat, the first matching config line wins.
        for (Service service : all()) {
            if (service.duty().equals(duty)) {
                return service;
            }
        }
        return null;
    }

    /** Does this player hold this service's duty right now? Checked in order:
     *  the stored staff list, a scoreboard tag, then the team name. */
    public static boolean onDuty(ServerPlayer player, Service service) {
        // The checks stop at the first hit, so a staff listing holds even with no tag or team.
        if (PhoneData.get(player.f_8924_).staff(service.duty()).contains(player.m_20148_())) {
            return true; // on the stored staff list
        }
        if (player.m_19880_().contains(service.duty())) {
            return true; // carries the duty as a tag
        }
        Team team = player.m_5647_();
        // A player with no team is not on duty through this route; the team name must match the
        // duty exactly.
        return team != null && team.m_5758_().equals(service.duty());
    }

    /** Everything this player is currently on: all services where they hold the
     *  duty somehow (staff list, tag or team). */
    public static List<Service> of(ServerPlayer player) {
        List<Service> out = new ArrayList<>();
        for (Service service : all()) {
            if (onDuty(player, service)) {
                out.add(service);
            }
        }
        return out;
    }

    /** The service with this number, only if the player is on duty for it. */
    @Nullable
    public static Service as(ServerPlayer player, String number) {
        if (number.isEmpty()) {
            return null; // no number given
        }
        Service service = find(com.valderio.phone.Numbers.clean(number));
        return service != null && onDuty(player, service) ? service : null;
    }

    /** A duty key made from the service name: lower-case letters, digits and
     *  underscores, at most 16 long; falls back to "service" + number when that
     *  is too short or already taken. */
    static String duty(String name, String number) {
        // Case is lowered with the root locale so the key does not depend on the server's
        // language; "Fire Dept." becomes "firedept".
        String key = name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        if (key.length() > 16) {
            key = key.substring(0, 16);
        }
        // A key under 3 characters or one already used as a duty falls back to "service" plus the
        // number, such as "service100".
        if (key.length() < 3 || byDuty(key) != null) {
            key = "service" + number;
        }
        return key;
    }

    /** Write the list back to the config. */
    static void store(List<Service> list) {
        List<String> lines = new ArrayList<>();
        for (Service service : list) {
            lines.add(service.line());
        }
        PhoneConfig.SERVICES.set(lines);
        Admin.touch();
    }

    private Services() {
    }
}
