package com.valderio.phone.server;

import com.valderio.phone.Numbers;
import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.GamePacket;
import com.valderio.phone.net.Net;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Two-player games between phones: tic-tac-toe (kind 0) and Connect Four (kind 1).
 *
 * <p>Games live in memory for one server run and outlive a logout. Absence is handled only by
 * tick: an invite lapses after 5 minutes or as soon as either side is offline, a game in play is
 * forfeited by a side that has been offline for 2 minutes, and a finished game is dropped 10
 * minutes after it ended. Every change sends each side its whole list again.
 */
public final class Games {

    private Games() {}

    /** How long an invite waits for an answer. */
    private static final long INVITE_MS = 5 * 60_000L;
    /** How long a side may be offline during play before the game is forfeited on its behalf. */
    private static final long AWAY_MS = 2 * 60_000L;
    /** How long a finished game stays in the lists. */
    private static final long KEEP_MS = 10 * 60_000L;

    /** The eight lines of the 3×3 grid. */
    private static final int[][] LINES = {
            {0, 1, 2}, {3, 4, 5}, {6, 7, 8},
            {0, 3, 6}, {1, 4, 7}, {2, 5, 8},
            {0, 4, 8}, {2, 4, 6}
    };

    private static final Map<Integer, Game> GAMES = new LinkedHashMap<>();
    /** Last id handed out; ids start at 1, so 0 can mean "no game". */
    private static int seq;
    /** Server ticks seen; tick does its work on every 20th. */
    private static int clock;

    /** Off in the config means no games: the app hides and every game is dropped on the next tick. */
    public static boolean enabled() {
        return PhoneConfig.GAMES.get();
    }

    /** The player's games, as they are. Always answered, with an empty list when games are off. */
    public static void list(ServerPlayer player) {
        send(player, GamePacket.NONE, 0);
    }

    /** Invites the owner of {@code number} to a game of {@code kind}. */
    public static void invite(ServerPlayer player, String number, int kind) {
        // A malformed kind arrives as -1 and is ignored like any other unknown one.
        if (!enabled() || kind != 0 && kind != 1) return;
        // An invite counts as a message: it needs a phone, no mute, and a rate token.
        if (!Messaging.allowed(player)) return;
        UUID me = player.m_20148_();
        if (Messaging.flooding(me)) {
            PhoneService.notice(player, "isaacphone.notice.slow");
            return;
        }
        MinecraftServer server = player.f_8924_;
        PhoneData data = PhoneData.get(server);
        UUID target = data.owner(Numbers.clean(number));
        if (target == null) {
            PhoneService.notice(player, "isaacphone.notice.no_number");
            return;
        }
        if (target.equals(me)) {
            PhoneService.notice(player, "isaacphone.notice.self");
            return;
        }
        // Offline, phoneless and blocked all read the same, so a block is never given away.
        ServerPlayer other = server.m_6846_().m_11259_(target);
        if (other == null || PhoneService.lacksPhone(other)
                || data.profile(target).blocked.contains(data.numberOf(me))) {
            PhoneService.notice(player, "isaacphone.notice.unreachable");
            return;
        }
        // One open game of a kind between two players. Finished games don't count, so "Again" on a
        // finished board works.
        for (Game g : GAMES.values()) {
            if (g.kind != kind || g.state == GamePacket.DONE || !g.has(me) || !g.has(target)) continue;
            // They already invited us: both pressed "Again", so the two presses meet.
            if (g.state == GamePacket.WAITING && g.host.equals(target)) {
                accept(player, g.id);
            } else {
                send(player, GamePacket.NONE, 0);
            }
            return;
        }

        // Seat 1 moves first; a coin flip decides it now, as the marks show from the invite on.
        UUID first = player.m_217043_().m_188503_(2) == 0 ? me : target;
        Game g = new Game(++seq, kind, me, target, first);
        GAMES.put(g.id, g);
        send(player, GamePacket.NONE, g.id);
        send(other, GamePacket.INVITED, g.id);
    }

    /** The invited player says yes; the game starts with seat 1 to move. */
    public static void accept(ServerPlayer player, int id) {
        Game g = GAMES.get(id);
        // Anything stale just gets the list again, so the client redraws.
        if (!enabled() || g == null || g.state != GamePacket.WAITING || !g.guest.equals(player.m_20148_())) {
            send(player, GamePacket.NONE, 0);
            return;
        }
        if (PhoneService.lacksPhone(player)) {
            PhoneService.notice(player, "isaacphone.notice.no_phone");
            return;
        }
        ServerPlayer host = player.f_8924_.m_6846_().m_11259_(g.host);
        if (host == null) {
            GAMES.remove(id);
            PhoneService.notice(player, "isaacphone.notice.unreachable");
            send(player, GamePacket.NONE, 0);
            return;
        }
        g.state = GamePacket.PLAYING;
        g.turn = 1;
        g.time = Util.m_137550_();
        send(player, GamePacket.STARTED, id);
        send(host, GamePacket.STARTED, id);
    }

    /**
     * One op, four meanings: the guest declines an invite, the host cancels it, a game in play is
     * forfeited, a finished game is closed.
     */
    public static void decline(ServerPlayer player, int id) {
        Game g = GAMES.get(id);
        UUID me = player.m_20148_();
        MinecraftServer server = player.f_8924_;
        if (g == null || !g.has(me)) {
            send(player, GamePacket.NONE, 0);
            return;
        }
        switch (g.state) {
            case GamePacket.WAITING -> {
                GAMES.remove(id);
                // The host hears a decline; a cancel just updates the guest's list.
                if (me.equals(g.guest)) {
                    send(server, g.host, GamePacket.DECLINED, id);
                } else {
                    send(server, g.guest, GamePacket.NONE, 0);
                }
                send(player, GamePacket.NONE, 0);
            }
            case GamePacket.PLAYING -> forfeit(server, g, me);
            default -> {
                // Closed for this side only; the game goes once both sides have closed it.
                if (me.equals(g.host)) g.hostClosed = true;
                else g.guestClosed = true;
                if (g.hostClosed && g.guestClosed) GAMES.remove(id);
                send(player, GamePacket.NONE, 0);
            }
        }
    }

    /**
     * A move: the cell (0-8) on the 3×3 grid, or the column (0-6) in Connect Four, where the disc
     * drops to the lowest free row. An illegal move changes nothing and sends the mover the board
     * as it is.
     */
    public static void move(ServerPlayer player, int id, int at) {
        Game g = GAMES.get(id);
        UUID me = player.m_20148_();
        if (!enabled() || g == null || g.state != GamePacket.PLAYING || !g.has(me) || g.turn != g.seat(me)) {
            send(player, GamePacket.NONE, 0);
            return;
        }
        if (PhoneService.lacksPhone(player)) {
            PhoneService.notice(player, "isaacphone.notice.no_phone");
            return;
        }
        int cell = g.cell(at);
        if (cell < 0) {
            send(player, GamePacket.NONE, 0);
            return;
        }
        int seat = g.turn;
        g.board[cell] = seat;
        g.last = cell;
        g.time = Util.m_137550_();
        // A win on the last free cell is a win, not a draw.
        if (g.won()) {
            g.state = GamePacket.DONE;
            g.winner = seat;
        } else if (g.full()) {
            g.state = GamePacket.DONE;
        } else {
            g.turn = 3 - seat;
        }

        MinecraftServer server = player.f_8924_;
        UUID other = g.other(me);
        if (g.state == GamePacket.DONE) {
            send(player, GamePacket.OVER, id);
            send(server, other, GamePacket.OVER, id);
        } else {
            send(server, other, GamePacket.MOVED, id);
            send(player, GamePacket.NONE, 0);
        }
    }

    /** Every second: lapsed invites, absent players and old finished games. */
    public static void tick(MinecraftServer server) {
        if (++clock % 20 != 0 || GAMES.isEmpty()) return;
        if (!enabled()) {
            // Switched off: drop everything and tell whoever is online.
            Set<UUID> told = new LinkedHashSet<>();
            for (Game g : GAMES.values()) {
                told.add(g.host);
                told.add(g.guest);
            }
            GAMES.clear();
            for (UUID id : told) send(server, id, GamePacket.NONE, 0);
            return;
        }
        long now = Util.m_137550_();
        // Copied, since lapsing and purging remove from the map.
        for (Game g : new ArrayList<>(GAMES.values())) {
            boolean hostOn = server.m_6846_().m_11259_(g.host) != null;
            boolean guestOn = server.m_6846_().m_11259_(g.guest) != null;
            switch (g.state) {
                case GamePacket.WAITING -> {
                    // The host learns the invite lapsed as if it had been declined.
                    if (now - g.time > INVITE_MS || !hostOn || !guestOn) {
                        GAMES.remove(g.id);
                        send(server, g.host, GamePacket.DECLINED, g.id);
                        send(server, g.guest, GamePacket.NONE, 0);
                    }
                }
                case GamePacket.PLAYING -> {
                    // Each side's absence is timed from the first tick it was seen offline.
                    g.hostAway = hostOn ? 0 : g.hostAway == 0 ? now : g.hostAway;
                    g.guestAway = guestOn ? 0 : g.guestAway == 0 ? now : g.guestAway;
                    if (g.hostAway > 0 && now - g.hostAway > AWAY_MS) {
                        forfeit(server, g, g.host);
                    } else if (g.guestAway > 0 && now - g.guestAway > AWAY_MS) {
                        forfeit(server, g, g.guest);
                    }
                }
                default -> {
                    if (now - g.time > KEEP_MS) {
                        GAMES.remove(g.id);
                        if (!g.hostClosed) send(server, g.host, GamePacket.NONE, 0);
                        if (!g.guestClosed) send(server, g.guest, GamePacket.NONE, 0);
                    }
                }
            }
        }
    }

    /** Forgets every game; a server started later in the same process begins empty. */
    public static void reset() {
        GAMES.clear();
        seq = 0;
        clock = 0;
    }

    /** {@code quitter} leaves a game in play: they lose, and the other side wins by default. */
    private static void forfeit(MinecraftServer server, Game g, UUID quitter) {
        g.state = GamePacket.DONE;
        g.quitter = quitter;
        g.time = Util.m_137550_();
        send(server, g.other(quitter), GamePacket.OVER, g.id);
        send(server, quitter, GamePacket.NONE, 0);
    }

    /** Sends the list to a player if they are online. */
    private static void send(MinecraftServer server, UUID id, int event, int about) {
        ServerPlayer player = server.m_6846_().m_11259_(id);
        if (player != null) send(player, event, about);
    }

    private static void send(ServerPlayer player, int event, int about) {
        Net.toPlayer(player, new GamePacket(views(player), event, about));
    }

    /** Every game the player can still see, newest change first, from their side. */
    private static List<GamePacket.View> views(ServerPlayer player) {
        List<GamePacket.View> out = new ArrayList<>();
        if (!enabled()) return out;
        UUID me = player.m_20148_();
        List<Game> mine = new ArrayList<>();
        for (Game g : GAMES.values()) {
            if (g.has(me) && !(me.equals(g.host) ? g.hostClosed : g.guestClosed)) mine.add(g);
        }
        mine.sort(Comparator.comparingLong((Game g) -> g.time).thenComparingInt(g -> g.id).reversed());
        PhoneData data = PhoneData.get(player.f_8924_);
        for (Game g : mine) out.add(g.view(data, me));
        return out;
    }

    private static final class Game {
        final int id;
        /** 0 tic-tac-toe, 1 Connect Four. */
        final int kind;
        /** Who sent the invite, and who got it. */
        final UUID host, guest;
        /** Who sits on seat 1 (× or red), which moves first. */
        final UUID first;
        /**
         * 0 empty, 1 or 2 the seat that played there. 3×3 row-major, or 7 columns × 6 rows with
         * row 0 at the top ({@code row * 7 + col}).
         */
        final int[] board;
        /** The seat to move. */
        int turn = 1;
        /** Cell of the newest piece, -1 before the first. */
        int last = -1;
        int state = GamePacket.WAITING;
        /** Seat that won, 0 for none (a draw, or a forfeit). */
        int winner;
        /** Who left a game in play; null unless it was forfeited. */
        @Nullable UUID quitter;
        /** Game clock ms (Util.getMillis) of the last change: invite, start, move or end. */
        long time = Util.m_137550_();
        /** Finished and closed by that side, so it is gone from their list. */
        boolean hostClosed, guestClosed;
        /** When that side was first seen offline during play; 0 while online. */
        long hostAway, guestAway;

        Game(int id, int kind, UUID host, UUID guest, UUID first) {
            this.id = id;
            this.kind = kind;
            this.host = host;
            this.guest = guest;
            this.first = first;
            this.board = new int[kind == 0 ? 9 : 42];
        }

        boolean has(UUID who) {
            return host.equals(who) || guest.equals(who);
        }

        UUID other(UUID who) {
            return host.equals(who) ? guest : host;
        }

        int seat(UUID who) {
            return first.equals(who) ? 1 : 2;
        }

        /** The cell a move lands in, or -1 if the move is not legal. */
        int cell(int at) {
            if (kind == 0) return at >= 0 && at < 9 && board[at] == 0 ? at : -1;
            // A column takes moves while its top cell is empty.
            if (at < 0 || at >= 7 || board[at] != 0) return -1;
            int row = 5;
            while (board[row * 7 + at] != 0) row--;
            return row * 7 + at;
        }

        /** Does the newest piece complete a line? */
        boolean won() {
            int seat = board[last];
            if (kind == 0) {
                for (int[] line : LINES) {
                    if (board[line[0]] == seat && board[line[1]] == seat && board[line[2]] == seat) return true;
                }
                return false;
            }
            // Four in a row through the newest disc: across, down and both diagonals.
            int row = last / 7, col = last % 7;
            int[][] dirs = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
            for (int[] d : dirs) {
                int n = 1 + run(row, col, d[0], d[1], seat) + run(row, col, -d[0], -d[1], seat);
                if (n >= 4) return true;
            }
            return false;
        }

        /** How many of {@code seat}'s discs follow (row, col) in one direction, not counting it. */
        private int run(int row, int col, int dr, int dc, int seat) {
            int n = 0;
            for (int r = row + dr, c = col + dc; r >= 0 && r < 6 && c >= 0 && c < 7 && board[r * 7 + c] == seat;
                    r += dr, c += dc) {
                n++;
            }
            return n;
        }

        /** No empty cell left; in Connect Four that is the same as every top cell taken. */
        boolean full() {
            for (int v : board) if (v == 0) return false;
            return true;
        }

        /** The game as {@code me} sees it. The opponent's number is looked up now, so a change shows. */
        GamePacket.View view(PhoneData data, UUID me) {
            boolean isHost = host.equals(me);
            int seat = seat(me);
            int result = GamePacket.OPEN;
            if (state == GamePacket.DONE) {
                if (quitter != null) result = quitter.equals(me) ? GamePacket.LOST : GamePacket.FORFEIT;
                else if (winner == 0) result = GamePacket.DRAW;
                else result = winner == seat ? GamePacket.WON : GamePacket.LOST;
            }
            return new GamePacket.View(id, kind, data.numberOf(isHost ? guest : host), isHost, seat == 1,
                    board.clone(), state == GamePacket.PLAYING && turn == seat, state, result, last, time);
        }
    }
}
