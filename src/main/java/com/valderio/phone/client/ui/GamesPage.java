/*
 * Draws the Games hub from PhoneClient.gameList, which it splits into incoming invites and every
 * other game, then stacks four sections (invites, friend tiles, solo game, your games) inside a
 * clipped area shifted by the scroll offset. Each tappable area registers a callback through
 * phone.hit that pushes GamePage, PickPage or MergePage, or sends a GAME_INVITE action. The color
 * constants are package-private because GamePage draws its marks and discs with them.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.ClientConfig;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.GamePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The Games hub: open invites, new games against a friend, the solo game, and games in
 * progress. */
public class GamesPage extends Page {
    /** Disc and mark colors. */
    static final int RED = 0xFFE0505A;
    static final int GOLD = 0xFFF2C14E;
    static final int X_COLOR = 0xFFE0705A;
    static final int O_COLOR = 0xFF4C8FD9;

    /**
     * Height of one invite or game row; each list panel is ROW times its row count, so rows stack
     * with no gap.
     */
    private static final int ROW = 26;

    public GamesPage(PhoneScreen phone) { super(phone); }

    private final Scroll scroll = new Scroll();

    /**
     * Sends a GAMES action each time the page is shown; render only reads whatever
     * PhoneClient.gameList holds on each frame.
     */
    @Override
    protected void shown() { PhoneClient.act(ActionPacket.Op.GAMES); }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        int top = header(g, tr("isaacphone.app.games").getString(), true);
        int bottom = y + h;
        phone.clip(g, x, top, x + w, bottom);
        // Content begins 3 px under the header, shifted up by the scroll offset; start is kept so
        // the content height can be measured once the layout ends.
        int start = top + 3 - scroll.at();
        int yy = start;
        int x0 = x + 6, x1 = x + w - 6;

        List<GamePacket.View> invites = new ArrayList<>();
        List<GamePacket.View> mine = new ArrayList<>();
        // A WAITING game that we do not host is an invite to us; waiting games we host, games in
        // play and finished games all go under yours.
        for (GamePacket.View v : PhoneClient.gameList) {
            (v.state() == GamePacket.WAITING && !v.host() ? invites : mine).add(v);
        }

        if (!invites.isEmpty()) {
            Ui.text(g, tr("isaacphone.games.invites"), x + 9, yy, skin.dim());
            yy += 11;
            // A single panel sits behind all rows, and the line flag draws a separator under every
            // row except the last.
            skin.panel(g, x0, yy, x1, yy + ROW * invites.size(), 9, false);
            for (int i = 0; i < invites.size(); i++) {
                invite(g, invites.get(i), yy, i < invites.size() - 1);
                yy += ROW;
            }
            yy += 8;
        }

        Ui.text(g, tr("isaacphone.games.friend"), x + 9, yy, skin.dim());
        yy += 11;
        // The two tiles share the width with a 5 px gap: with w = 120 the span is 108, half = 51,
        // so the left tile is 51 px wide and the right one takes the remaining 52.
        int half = (x1 - x0 - 5) / 2;
        tile(g, x0, yy, x0 + half, 0);
        tile(g, x0 + half + 5, yy, x1, 1);
        // 52 px tile plus a 6 px gap before the next label.
        yy += 58;

        Ui.text(g, tr("isaacphone.games.solo"), x + 9, yy, skin.dim());
        yy += 11;
        boolean merge = phone.hit(x0, yy, x1, yy + 34, () -> phone.push(new MergePage(phone)));
        skin.panel(g, x0, yy, x1, yy + 34, 10, merge);
        Ui.round(g, x0 + 6, yy + 5, x0 + 30, yy + 29, 7, 0xFF20323A);
        g.m_280480_(new ItemStack(Items.f_42415_), x0 + 10, yy + 9);
        Ui.text(g, Ui.bold(Ui.clip(tr("isaacphone.games.merge").getString(), x1 - x0 - 50)),
                x0 + 37, yy + 7, skin.text());
        // A best score of zero or less shows the hint line instead of a record.
        int best = ClientConfig.BEST_MERGE.get();
        String sub = best > 0
                ? tr("isaacphone.games.best", best).getString()
                : tr("isaacphone.games.merge_hint").getString();
        Ui.text(g, Ui.clip(sub, x1 - x0 - 50), x0 + 37, yy + 18, skin.dim());
        Glyphs.NEXT.center(g, x1 - 9, yy + 17, 7, merge ? skin.text() : skin.faint());
        // 34 px card plus an 8 px gap.
        yy += 42;

        if (!mine.isEmpty()) {
            Ui.text(g, tr("isaacphone.games.yours"), x + 9, yy, skin.dim());
            yy += 11;
            skin.panel(g, x0, yy, x1, yy + ROW * mine.size(), 9, false);
            for (int i = 0; i < mine.size(); i++) {
                game(g, mine.get(i), yy, i < mine.size() - 1);
                yy += ROW;
            }
            yy += 8;
        }
        // Clipping ends before the scroll bar is drawn, so the bar is not cut off; content is
        // measured from start, so the offset cancels out.
        phone.unclip(g);
        scroll.content = yy - start;
        scroll.view = bottom - top;
        scroll.bar(g, skin, x + w - 3, top, bottom - top);
    }

    private void tile(GuiGraphics g, int x0, int y0, int x1, int kind) {
        PhoneSkin skin = skin();
        // Tapping opens a contact picker; the chosen number gets an invite for this tile's kind,
        // and a notice confirms it was sent.
        boolean hot = phone.hit(x0, y0, x1, y0 + 52, () -> phone.push(
                new PickPage(phone, "isaacphone.games.pick", number -> {
                    PhoneClient.act(ActionPacket.Op.GAME_INVITE, number, String.valueOf(kind));
                    phone.notice(tr("isaacphone.games.sent"));
                })));
        skin.panel(g, x0, y0, x1, y0 + 52, 10, hot);
        float cx = (x0 + x1) / 2F;
        if (kind == 0) {
            // With i = 1 and 2 this draws lines at offsets 8 and 16, two across and two down,
            // forming a 24 px 3×3 grid.
            for (int i = 1; i < 3; i++) {
                Ui.round(g, cx - 12, y0 + 6 + i * 8 - 0.5F, cx + 12, y0 + 6 + i * 8 + 0.5F, 0.5F, skin.faint());
                Ui.round(g, cx - 12 + i * 8 - 0.5F, y0 + 6, cx - 12 + i * 8 + 0.5F, y0 + 30, 0.5F, skin.faint());
            }
            Glyphs.CROSS.center(g, cx - 8, y0 + 10, 5, X_COLOR);
            Ui.ring(g, cx, y0 + 18, 2.8F, 1.8F, O_COLOR);
            Glyphs.CROSS.center(g, cx + 8, y0 + 26, 5, X_COLOR);
        } else {
            Ui.round(g, cx - 15, y0 + 6, cx + 15, y0 + 30, 4, 0xFF2D4A8A);
            // A 4×3 mini board in row order, where 1 is red, 2 is gold and 0 an empty hole; i % 4
            // picks the column and i / 4 the row, on a 7 px pitch.
            int[] discs = {0, 0, 2, 0, 0, 1, 2, 0, 1, 2, 1, 1};
            for (int i = 0; i < 12; i++) {
                float dx = cx - 10.5F + i % 4 * 7, dy = y0 + 11 + i / 4 * 7;
                Ui.circle(g, dx, dy, 2.6F, discs[i] == 1 ? RED : discs[i] == 2 ? GOLD : 0xFF16233F);
            }
        }
        fit(g, tr("isaacphone.games.kind." + kind), cx, y0 + 37, x1 - x0 - 6, skin.text(), false);
    }

    private void invite(GuiGraphics g, GamePacket.View v, int ry, boolean line) {
        PhoneSkin skin = skin();
        String name = PhoneClient.display(v.opponent());
        // Opens the game page for this invite, where the accept and decline buttons live.
        boolean hot = phone.hit(x + 6, ry, x + w - 6, ry + ROW,
                () -> phone.push(new GamePage(phone, v.id())));
        if (hot) skin.rowHover(g, x + 6, ry, x + w - 6, ry + ROW);
        skin.avatar(g, PhoneClient.idFor(v.opponent()), name, x + 10, ry + 4, 18, skin.page());
        Ui.text(g, Ui.clip(name, w - 52), x + 33, ry + 4, skin.text());
        Ui.text(g, Ui.clip(tr("isaacphone.games.kind." + v.kind()).getString(), w - 52),
                x + 33, ry + 14, skin.accent());
        Glyphs.NEXT.center(g, x + w - 13, ry + 13, 7, hot ? skin.text() : skin.faint());
        if (line) skin.panelSeparator(g, x + 33, ry + ROW - 1, x + w - 6);
    }

    private void game(GuiGraphics g, GamePacket.View v, int ry, boolean line) {
        PhoneSkin skin = skin();
        String name = PhoneClient.display(v.opponent());
        boolean hot = phone.hit(x + 6, ry, x + w - 6, ry + ROW,
                () -> phone.push(new GamePage(phone, v.id())));
        if (hot) skin.rowHover(g, x + 6, ry, x + w - 6, ry + ROW);
        skin.avatar(g, PhoneClient.idFor(v.opponent()), name, x + 10, ry + 4, 18, skin.page());
        Ui.text(g, Ui.clip(name, w - 60), x + 33, ry + 4, skin.text());

        // Games waiting on our move get the accent color and a dot before the arrow.
        boolean turn = v.myTurn();
        Component kind = tr("isaacphone.games.kind." + v.kind());
        String status = kind.getString() + " · " + status(v).getString();
        Ui.text(g, Ui.clip(status, w - 60), x + 33, ry + 14, turn ? skin.accent() : skin.dim());
        if (turn) Ui.circle(g, x + w - 22, ry + 13, 3, skin.accent());
        Glyphs.NEXT.center(g, x + w - 13, ry + 13, 7, hot ? skin.text() : skin.faint());
        if (line) skin.panelSeparator(g, x + 33, ry + ROW - 1, x + w - 6);
    }

    /**
     * Short labels for list rows; unlike GamePage's version, none include the opponent's name. Any
     * state other than WAITING or PLAYING is read through the result, and an unknown result shows
     * as a draw.
     */
    Component status(GamePacket.View v) {
        return switch (v.state()) {
            case GamePacket.WAITING -> tr(v.host() ? "isaacphone.games.waiting" : "isaacphone.games.invited");
            case GamePacket.PLAYING -> tr(v.myTurn() ? "isaacphone.games.your_turn" : "isaacphone.games.their_turn");
            default -> switch (v.result()) {
                case GamePacket.WON -> tr("isaacphone.games.won");
                case GamePacket.LOST -> tr("isaacphone.games.lost");
                case GamePacket.FORFEIT -> tr("isaacphone.games.forfeit");
                default -> tr("isaacphone.games.draw");
            };
        };
    }

    /**
     * Every wheel event is consumed by this page's scroll.
     */
    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        scroll.wheel(delta);
        return true;
    }
}
