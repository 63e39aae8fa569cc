package com.valderio.phone.client.ui;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.GamePacket;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/** One game against another player: tic-tac-toe (kind 0) or Connect Four, drawn from the
 * server's view of it (state, turn, seat, board). */
public class GamePage extends Page {
    /** Every way to win on the 3×3 board. */
    private static final int[][] LINES = {
        {0, 1, 2}, {3, 4, 5}, {6, 7, 8},
        {0, 3, 6}, {1, 4, 7}, {2, 5, 8},
        {0, 4, 8}, {2, 4, 6}
    };
    /** Animation time for the newest piece. */
    private static final long DROP_MS = 260;

    /**
     * Game id to look up in PhoneClient.gameList on every paint; the page holds no copy of the
     * game itself.
     */
    private final int id;

    public GamePage(PhoneScreen phone, int id) {
        super(phone);
        this.id = id;
    }

    public int id() { return id; }

    /** Last move already seen; -2 until the first paint, so nothing animates on open. */
    private int seen = -2;
    /**
     * Time the newest move was first seen, on the same clock as DROP_MS. It stays 0 until a move
     * arrives while open, which makes every animation start already finished.
     */
    private long droppedAt;

    /** Armed by the first tap on the leave button; the second tap forfeits. */
    private boolean leaving;

    @Override
    protected void shown() { PhoneClient.act(ActionPacket.Op.GAMES); }

    @Nullable
    private GamePacket.View view() {
        // First view with this id wins; null once the game has left the list.
        for (GamePacket.View v : PhoneClient.gameList) if (v.id() == id) return v;
        return null;
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        GamePacket.View v = view();
        int top = header(g, v == null ? tr("isaacphone.app.games").getString()
                : tr("isaacphone.games.kind." + v.kind()).getString(), true);
        int bottom = y + h;
        if (v == null) {
            // The game is no longer in the list: say so instead of drawing a board.
            empty(g, Glyphs.GAMEPAD, "isaacphone.games.gone", top, bottom);
            return;
        }
        if (v.last() != seen) {
            // On the first paint only record the move, so a board opened mid-game shows its last
            // piece settled; later changes restart the drop or pop.
            if (seen != -2) droppedAt = Util.m_137550_();
            seen = v.last();
        }
        // Board cells hold 1 or 2 for the seat that played them, so this is the value our own
        // pieces carry.
        int mine = v.first() ? 1 : 2;

        String name = PhoneClient.display(v.opponent());
        int ry = top + 4;
        skin.avatar(g, PhoneClient.idFor(v.opponent()), name, x + 9, ry, 20, skin.page());
        Component you = tr("isaacphone.games.you");
        // Name width left after the avatar column and the right-aligned "You" with its mark; e.g.
        // w = 160 and a "You" 18 wide leave 90.
        int room = w - 52 - font.m_92852_(you);
        Ui.text(g, Ui.bold(Ui.clip(name, room)), x + 35, ry + 1, skin.text());
        // Result 4 is colored like a win (1) and 2 like a loss; any other finished result is dim,
        // and our turn overrides all of them.
        int color = v.myTurn() ? skin.accent()
                : v.result() == GamePacket.WON || v.result() == GamePacket.FORFEIT ? skin.positive()
                : v.result() == GamePacket.LOST ? skin.negative() : skin.dim();
        Ui.text(g, Ui.clip(status(v).getString(), w - 44), x + 35, ry + 11, color);
        // "You" with this seat's mark.
        Ui.right(g, you, x + w - 20, ry + 1, skin.dim());
        mark(g, v.kind(), mine, x + w - 12, ry + 5, 3.8F);

        ry += 30;
        int boardBottom = v.kind() == 0
                ? xo(g, v, mine, ry) : four(g, v, mine, ry);
        // Buttons sit 10 below the board but never lower than 26 above the page bottom, so the
        // 20-high row always fits.
        buttons(g, v, Math.min(boardBottom + 10, bottom - 26));
    }

    private Component status(GamePacket.View v) {
        String name = PhoneClient.display(v.opponent());
        // State 0 is a pending invite, 1 a game in play; any other state is finished and read
        // through result().
        return switch (v.state()) {
            case GamePacket.WAITING -> v.host() ? tr("isaacphone.games.waiting_for", name)
                    : tr("isaacphone.games.invited_you", name);
            case GamePacket.PLAYING -> v.myTurn() ? tr("isaacphone.games.your_turn")
                    : tr("isaacphone.games.turn_of", name);
            default -> switch (v.result()) {
                case GamePacket.WON -> tr("isaacphone.games.won");
                case GamePacket.LOST -> tr("isaacphone.games.lost");
                case GamePacket.FORFEIT -> tr("isaacphone.games.left", name);
                default -> tr("isaacphone.games.draw");
            };
        };
    }

    /** The mark for a game and seat — × for seat 1 and ○ for seat 2 on the 3×3 grid, a red or
     * gold disc on Connect Four. */
    private void mark(GuiGraphics g, int kind, int side, float cx, float cy, float r) {
        if (kind == 0) {
            if (side == 1) Glyphs.CROSS.center(g, cx, cy, r * 1.6F, GamesPage.X_COLOR);
            else Ui.ring(g, cx, cy, r, r - 1.3F, GamesPage.O_COLOR);
        } else {
            Ui.circle(g, cx, cy, r, side == 1 ? GamesPage.RED : GamesPage.GOLD);
        }
    }

    private boolean playable(GamePacket.View v) {
        // Taps on the board register only here; every other state or turn draws it read-only.
        return v.state() == GamePacket.PLAYING && v.myTurn();
    }

    // ---- boards ---------------------------------------------------------

    /** The 3×3 board. Each cell is a skin panel; the last move gets a thin outline and a win
     * outlines its three cells. A free cell under the cursor shows a smaller copy of our mark. */
    private int xo(GuiGraphics g, GamePacket.View v, int mine, int top) {
        PhoneSkin skin = skin();
        // Side of the grid: bounded by width less 30 and by the height left less 40 for the
        // buttons.
        int size = Math.min(w - 30, y + h - top - 40);
        int gap = 4;
        int cell = (size - gap * 2) / 3;
        // Rebuilt from the rounded-down cell so centering uses the real width; e.g. size 100 gives
        // cell 30 and size 98.
        size = cell * 3 + gap * 2;
        int x0 = x + (w - size) / 2;
        int[] won = winLine(v.board());
        for (int i = 0; i < 9; i++) {
            int cx0 = x0 + i % 3 * (cell + gap);
            int cy0 = top + i / 3 * (cell + gap);
            // Copy of i for the tap lambda, which runs after the loop.
            final int at = i;
            boolean open = playable(v) && v.board()[i] == 0;
            boolean hot = open && phone.hit(cx0, cy0, cx0 + cell, cy0 + cell,
                    () -> PhoneClient.act(ActionPacket.Op.GAME_MOVE, String.valueOf(id), String.valueOf(at)));
            boolean lit = won != null && contains(won, i);
            skin.panel(g, cx0, cy0, cx0 + cell, cy0 + cell, 8, hot);
            // A winning line outranks the last-move outline on the same cell.
            if (lit) Ui.outline(g, cx0, cy0, cx0 + cell, cy0 + cell, 8, 1, skin.positive());
            else if (i == v.last()) Ui.outline(g, cx0, cy0, cx0 + cell, cy0 + cell, 8, 0.5F, 0x40FFFFFF);
            int side = v.board()[i];
            float pop = i == v.last() ? pop() : 1;
            if (side != 0) {
                mark(g, 0, side, cx0 + cell / 2F, cy0 + cell / 2F, cell * 0.26F * pop);
            } else if (hot) {
                // Preview of our own mark, only where a tap would place it.
                mark(g, 0, mine, cx0 + cell / 2F, cy0 + cell / 2F, cell * 0.22F);
            }
        }
        return top + size;
    }

    /** Scale of the newest mark, easing out from 0.6 to 1. */
    private float pop() {
        float t = Math.min(1, (Util.m_137550_() - droppedAt) / (float) DROP_MS);
        // Ease-out square: t = 0.5 gives 0.6 + 0.4 × 0.75 = 0.9.
        return 0.6F + 0.4F * (1 - (1 - t) * (1 - t));
    }

    /** Connect Four: a 7×6 board; the newest piece falls in from above the board. */
    private int four(GuiGraphics g, GamePacket.View v, int mine, int top) {
        PhoneSkin skin = skin();
        // Height is split into 7 cells, not 6: one preview row above the six board rows.
        int cell = Math.min((w - 16) / 7, (y + h - top - 50) / 7);
        int bw = cell * 7;
        int x0 = x + (w - bw) / 2;
        // Board rows start one cell down; the row above holds the hover preview and the start of
        // the drop.
        int y0 = top + cell;
        int[] board = v.board();
        int[] won = winFour(board);
        // Column under the cursor, for the preview disc.
        int hover = -1;
        for (int col = 0; col < 7; col++) {
            final int c = col;
            // Row 0 is the top row, so a column takes moves while its top cell is empty.
            boolean open = playable(v) && board[col] == 0;
            // The tap area covers the preview row and the whole column.
            if (open && phone.hit(x0 + col * cell, top, x0 + (col + 1) * cell, y0 + cell * 6,
                    () -> PhoneClient.act(ActionPacket.Op.GAME_MOVE, String.valueOf(id), String.valueOf(c))))
                hover = col;
        }
        if (hover >= 0) {
            Ui.circle(g, x0 + hover * cell + cell / 2F, top + cell / 2F, cell * 0.38F,
                    Ui.alpha(mine == 1 ? GamesPage.RED : GamesPage.GOLD, 0.8F));
        }
        // The board and its holes use fixed colors, whatever the skin.
        int bed = 0xFF16233F;
        Ui.round(g, x0 - 3, y0 - 3, x0 + bw + 3, y0 + cell * 6 + 3, 7, 0xFF2D4A8A);
        float t = Math.min(1, (Util.m_137550_() - droppedAt) / (float) DROP_MS);
        for (int i = 0; i < 42; i++) {
            float cx = x0 + i % 7 * cell + cell / 2F;
            float cy = y0 + i / 7 * cell + cell / 2F;
            Ui.circle(g, cx, cy, cell * 0.38F, bed);
            int side = board[i];
            if (side != 0) {
                // Only the newest piece falls in, from the top of its column.
                if (i == v.last() && t < 1) {
                    float from = top + cell / 2F;
                    // Moves from the preview row to the resting cell along t², speeding up as it
                    // falls; t = 0.5 covers a quarter of the way.
                    cy = from + (cy - from) * t * t;
                }
                Ui.circle(g, cx, cy, cell * 0.38F, side == 1 ? GamesPage.RED : GamesPage.GOLD);
                Ui.circle(g, cx, cy, cell * 0.25F, Ui.alpha(0xFFFFFFFF, 0.12F));
            }
        }
        // Win rings wait until the drop ends, so they never circle a hole the piece has not
        // reached.
        if (won != null && t >= 1) {
            for (int i : won) {
                float cx = x0 + i % 7 * cell + cell / 2F;
                float cy = y0 + i / 7 * cell + cell / 2F;
                Ui.ring(g, cx, cy, cell * 0.38F, cell * 0.38F - 1.2F, 0xFFFFFFFF);
            }
        }
        // Bottom of the frame, including its 3-pixel border.
        return y0 + cell * 6 + 3;
    }

    // ---- the way out ----------------------------------------------------

    private void buttons(GuiGraphics g, GamePacket.View v, int by) {
        PhoneSkin skin = skin();
        int x0 = x + 8, x1 = x + w - 8;
        int mid = (x0 + x1) / 2;
        String key = String.valueOf(id);
        switch (v.state()) {
            case GamePacket.WAITING -> {
                if (v.host()) {
                    boolean hot = phone.hit(x0, by, x1, by + 20, () -> quit(key));
                    skin.wideButton(g, x0, by, x1, by + 20, tr("isaacphone.games.cancel"), false, hot);
                } else {
                    boolean yes = phone.hit(x0, by, mid - 3, by + 20,
                            () -> PhoneClient.act(ActionPacket.Op.GAME_ACCEPT, key));
                    skin.wideButton(g, x0, by, mid - 3, by + 20,
                            tr("isaacphone.games.accept"), true, yes);
                    boolean no = phone.hit(mid + 3, by, x1, by + 20, () -> quit(key));
                    skin.wideButton(g, mid + 3, by, x1, by + 20,
                            tr("isaacphone.games.decline"), false, no);
                }
            }
            case GamePacket.PLAYING -> {
                boolean hot = phone.hit(x0, by, x1, by + 20, () -> {
                    // Two taps: the second one is the forfeit.
                    if (!leaving) { leaving = true; return; }
                    PhoneClient.act(ActionPacket.Op.GAME_DECLINE, key);
                    leaving = false;
                });
                // Moving off the button disarms it, so both forfeit taps must land without leaving
                // it.
                if (!hot) leaving = false;
                skin.wideButton(g, x0, by, x1, by + 20, tr(
                        leaving ? "isaacphone.games.leave_again" : "isaacphone.games.leave"),
                        false, hot);
            }
            default -> {
                boolean again = phone.hit(x0, by, mid - 3, by + 20, () -> {
                    // Rematch invites the same opponent to the same kind, then closes this
                    // finished game.
                    PhoneClient.act(ActionPacket.Op.GAME_INVITE,
                            v.opponent(), String.valueOf(v.kind()));
                    phone.notice(tr("isaacphone.games.sent"));
                    quit(key);
                });
                skin.wideButton(g, x0, by, mid - 3, by + 20,
                        tr("isaacphone.games.again"), true, again);
                boolean close = phone.hit(mid + 3, by, x1, by + 20, () -> quit(key));
                skin.wideButton(g, mid + 3, by, x1, by + 20,
                        tr("isaacphone.games.close"), false, close);
            }
        }
    }

    private void quit(String key) {
        // Sent before leaving; declining, cancelling, forfeiting and closing all use GAME_DECLINE.
        PhoneClient.act(ActionPacket.Op.GAME_DECLINE, key);
        phone.back();
    }

    // ---- geometry -------------------------------------------------------

    private static boolean contains(int[] cells, int i) {
        for (int c : cells) if (c == i) return true;
        return false;
    }

    /** The winning line on the 3×3 board, or null. */
    private static @Nullable int[] winLine(int[] board) {
        if (board.length != 9) return null;
        for (int[] l : LINES) {
            // A line counts only when its first cell is taken, so three empty cells never win. The
            // returned array is shared with LINES and must not be changed.
            if (board[l[0]] != 0 && board[l[0]] == board[l[1]] && board[l[1]] == board[l[2]])
                return l;
        }
        return null;
    }

    /** The four cells that won Connect Four, or null. Scans rather than trusting {@code last}. */
    private static @Nullable int[] winFour(int[] board) {
        // Only the 7×6 Connect Four board of 42 cells is scanned; a board of any other size (a 3×3
        // one, say) gives null.
        if (board.length != 42) return null;
        // Right, down, down-right and up-right only; every line of four is found from its first
        // cell, in row-major order.
        int[][] dirs = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                int who = board[row * 7 + col];
                if (who == 0) continue;
                for (int[] d : dirs) {
                    int[] cells = new int[4];
                    int n = 0;
                    // Stops at four, so a longer run reports its first four cells.
                    while (n < 4) {
                        int c = col + d[0] * n, r = row + d[1] * n;
                        // Bounds are checked before the index, so the scan never reads off the
                        // board.
                        if (c < 0 || c >= 7
                                || r < 0 || r >= 6
                                || board[r * 7 + c] != who) break;
                        cells[n++] = r * 7 + c;
                    }
                    if (n == 4) return cells;
                }
            }
        }
        return null;
    }
}
