package com.valderio.phone.server;

import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.AppsPacket;
import com.valderio.phone.net.Net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Apps made in play by admins.
 *
 * <p>Each button either opens a link or runs a command as the player who
 * pressed it. Command buttons of kind 1 run with permission level 2.
 * Command texts are only sent to admins; other players see links only.
 */
public final class ServerApps {

    private ServerApps() {}

    /** The most apps the server keeps. */
    public static final int MAX = 8;

    /** Minimum time between two button presses of one player, in milliseconds. */
    private static final long GAP_MS = 1000;

    /** When each player last pressed a button. */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    public static void save(ServerPlayer player, AppsPacket.Entry e) {
        // Only admins may save; anyone else is ignored without a notice.
        if (!Admin.allowed(player)) return;
        PhoneData data = PhoneData.get(player.f_8924_);

        String name = clean(e.name(), AppsPacket.NAME);
        if (name.isEmpty()) {
            PhoneService.notice(player, "isaacphone.notice.app_name");
            return;
        }
        // A new app needs a free slot.
        if (e.id() < 0 && data.apps().size() >= MAX) {
            PhoneService.notice(player, "isaacphone.notice.app_full");
            return;
        }
        if (e.id() >= 0 && data.app(e.id()) == null) return;   // unknown app id

        List<PhoneData.AppButton> buttons = new ArrayList<>();
        for (AppsPacket.Button b : e.buttons()) {
            // At most 6 buttons are kept. Buttons dropped below do not use up a place.
            if (buttons.size() >= AppsPacket.BUTTONS) break;
            String label = clean(b.label(), AppsPacket.LABEL);
            String value = b.value().strip();
            // The kind is forced into 0..2, so 5 becomes 2 and -3 becomes 0.
            int kind = Math.max(0, Math.min(2, b.kind()));
            // A link without a scheme gets https://.
            if (kind == 2
                    && !value.startsWith("https://") && !value.startsWith("http://")) {
                value = "https://" + value;
            }
            // Cut after the scheme is added, so a stored value stays within AppsPacket's 256.
            if (value.length() > AppsPacket.VALUE) value = value.substring(0, AppsPacket.VALUE);
            if (label.isEmpty() || value.isEmpty()) continue;
            buttons.add(new PhoneData.AppButton(label, kind, value));
        }

        // The body is cut before strip, so the stored body can end up under 1000.
        String body = e.body().length() > AppsPacket.BODY
                ? e.body().substring(0, AppsPacket.BODY) : e.body();

        data.saveApp(new PhoneData.ServerApp(e.id(), name,
                AppsPacket.icon(e.icon()), AppsPacket.color(e.color()),
                clean(e.title(), AppsPacket.TITLE), body.strip(), buttons));
        PhoneService.notice(player, "isaacphone.notice.app_saved");
        // Every online player gets the new list, admins with command texts.
        broadcast(player.f_8924_);
    }

    public static void delete(ServerPlayer player, int id) {
        if (!Admin.allowed(player)) return;
        // Nothing is sent when no app had that id.
        if (PhoneData.get(player.f_8924_).removeApp(id)) broadcast(player.f_8924_);
    }

    /**
     * Run one button's command as the player. Link buttons run nothing,
     * and presses closer together than {@code GAP_MS} are ignored.
     */
    public static void run(ServerPlayer player, int id, int index) {
        PhoneData.ServerApp app = PhoneData.get(player.f_8924_).app(id);
        // Bad app or button indexes and link buttons return before the time is stamped, so they
        // never start the gap.
        if (app == null || index < 0 || index >= app.buttons().size()) return;
        PhoneData.AppButton button = app.buttons().get(index);
        if (button.kind() == 2) return;   // links run nothing here

        long now = System.currentTimeMillis();
        Long last = LAST.get(player.m_20148_());
        // Ignored presses leave the stamp alone, so the gap runs from the last accepted press. A
        // press 900 ms later is ignored; 1000 ms later it runs.
        if (last != null && now - last < GAP_MS) return;
        // The stamp is set before the command runs, so a failing command still counts.
        LAST.put(player.m_20148_(), now);

        String command = fill(button.value(), player);
        // A leading slash is allowed in the stored text and removed here.
        if (command.startsWith("/")) command = command.substring(1);

        // Runs with the player's own permissions; kind 1 raises them to level 2.
        CommandSourceStack source = player.m_20203_();
        if (button.kind() == 1) source = source.m_81325_(2);
        player.f_8924_.m_129892_().m_230957_(source, command);
    }

    /** Replaces {player} and {uuid} with the player's name and id. */
    static String fill(String command, ServerPlayer player) {
        // {player} is replaced first, then {uuid}.
        return command.replace("{player}", player.m_36316_().getName())
                      .replace("{uuid}", player.m_20149_());
    }

    /** The apps a player may see; commands only if they are an admin. */
    public static void send(ServerPlayer player) {
        Net.toPlayer(player, packet(player.f_8924_, Admin.allowed(player)));
    }

    /** Sends the current apps to every online player. */
    public static void broadcast(MinecraftServer server) {
        // Both versions are built once, not per player.
        AppsPacket open = packet(server, false);
        AppsPacket full = packet(server, true);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Net.toPlayer(p, Admin.allowed(p) ? full : open);
        }
    }

    public static AppsPacket packet(MinecraftServer server, boolean admin) {
        List<AppsPacket.Entry> out = new ArrayList<>();
        for (PhoneData.ServerApp app : PhoneData.get(server).apps()) {
            List<AppsPacket.Button> buttons = new ArrayList<>();
            for (PhoneData.AppButton b : app.buttons()) {
                // Links are shown to everyone, commands only to admins.
                boolean shown = admin || b.kind() == 2;
                buttons.add(new AppsPacket.Button(b.label(), b.kind(),
                        shown ? b.value() : ""));
            }
            out.add(new AppsPacket.Entry(app.id(), app.name(), app.icon(), app.color(),
                    app.title(), app.body(), buttons));
        }
        return new AppsPacket(out);
    }

    /** Control characters become spaces; the result is trimmed and cut to max. */
    private static String clean(String text, int max) {
        // \p{Cntrl} covers ASCII control characters. Example with max 3: "ab  \ncd" becomes "ab
        // cd", is cut to "ab " and stripped to "ab".
        String out = text.replaceAll("[\\p{Cntrl}]", " ").strip();
        return out.length() > max ? out.substring(0, max).strip() : out;
    }

    /**
     * Drops the player's stamp so the map does not keep every player who ever pressed a button.
     */
    public static void forget(UUID id) { LAST.remove(id); }
}
