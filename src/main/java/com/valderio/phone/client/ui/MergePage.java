/*
 * Runs a 2048-style sliding game on a four-by-four board whose tiers are drawn as item icons. The
 * board, score and animation times live in static fields, so a game survives this page being
 * hidden or built again. Key presses and drag gestures become one of four directions for move.
 * move builds the next board line by line through cell, records Slide entries for the animation,
 * adds a tile through spawn and ends the game when movable finds no move. render first plays the
 * recorded slides, then draws the settled grid with pop-in and merge-bump scaling, and keepBest
 * saves the best score when the page hides, the game ends or a new game starts.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.ClientConfig;
import com.valderio.phone.client.Tones;
import com.valderio.phone.client.skin.PhoneSkin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 2048 on a four-by-four board, each tier shown as an ore.
 */
public class MergePage extends Page {

    /**
     * Item per tier: tier n draws ORES[n - 1], and any tier past the end reuses the last entry
     * through the clamps in stack and move.
     */
    private static final Item[] ORES = {
            Items.f_42413_, Items.f_151051_, Items.f_151052_, Items.f_151050_, Items.f_42416_,
            Items.f_151053_, Items.f_42417_, Items.f_42451_, Items.f_42534_, Items.f_151049_,
            Items.f_42616_, Items.f_42415_, Items.f_42419_, Items.f_42418_, Items.f_42686_,
            Items.f_42104_
    };

    /**
     * Background colour per tier, indexed like ORES as tier - 1 and clamped to the last entry in
     * tile.
     */
    private static final int[] TINTS = {
            -12960443, -9747150, -7710148, -9542308, -8617848,
            -7705302, -5733332, -7460310, -13874534, -9814114,
            -14710187, -13988710, -11912650, -13422545, -6645056,
            -14019016
    };

    /**
     * Length of the slide animation; new and merged tiles wait this long after a move before they
     * pop.
     */
    private static final long SLIDE_MS = 110L;
    /**
     * Length of both the pop-in growth and the merge bump.
     */
    private static final long POP_MS = 170L;

    private static final int[] GRID = new int[16];              // tier, 0 empty
    /**
     * Clock reading from which each cell's pop-in runs; a reading still in the future keeps the
     * tile hidden until it arrives.
     */
    private static final long[] BORN = new long[16];
    /**
     * Clock reading at which each cell's merge bump starts.
     */
    private static final long[] MERGED = new long[16];
    /**
     * Tile motions of the last move, drawn with their pre-move tiers until SLIDE_MS has passed
     * since movedAt.
     */
    private static final List<Slide> SLIDES = new ArrayList<>();
    private static final Random RANDOM = new Random();

    /**
     * Built lazily by stack, one stack per ORES entry.
     */
    private static ItemStack[] stacks;
    private static int score;
    private static boolean over;
    /**
     * Set by restart, so the first shown() starts a game and later ones keep the board as it was.
     */
    private static boolean started;
    private static long movedAt;

    /**
     * One tile moving from board index from to board index to, drawn with its tier before any
     * merge.
     */
    private record Slide(int from, int to, int tier) {}

    /**
     * Drag totals since the last release; once swiped is set, no further move fires until released
     * clears it.
     */
    private double dragX, dragY;
    private boolean swiped;

    public MergePage(PhoneScreen phone) {
        super(phone);
    }

    @Override
    protected void shown() {
        if (!started) {
            restart();
        }
    }

    @Override
    protected void hidden() {
        keepBest();
    }

    /**
     * Resets board, slides, score and game-over state, then places two starting tiles.
     */
    private static void restart() {
        Arrays.fill(GRID, 0);
        SLIDES.clear();
        score = 0;
        over = false;
        started = true;
        spawn();
        spawn();
    }

    /**
     * Writes and saves the score only when it beats the stored best, so repeated calls with the
     * same score do not save again.
     */
    private static void keepBest() {
        if (score <= ClientConfig.BEST_MERGE.get()) {
            return;
        }
        ClientConfig.BEST_MERGE.set(score);
        ClientConfig.SPEC.save();
    }

    private static ItemStack stack(int tier) {
        if (stacks == null) {
            stacks = new ItemStack[ORES.length];
            for (int i = 0; i < ORES.length; i++) {
                stacks[i] = new ItemStack(ORES[i]);
            }
        }
        // Tier 1 maps to index 0; tiers past the array length all show the last item.
        return stacks[Math.min(tier, ORES.length) - 1];
    }

    /**
     * Places a tier 1 tile, or tier 2 with a one-in-ten chance, on a random empty cell and returns
     * its index, or -1 when the board is full.
     */
    private static int spawn() {
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            if (GRID[i] == 0) {
                empty.add(i);
            }
        }
        if (empty.isEmpty()) {
            return -1;
        }
        int at = empty.get(RANDOM.nextInt(empty.size()));
        GRID[at] = RANDOM.nextInt(10) == 0 ? 2 : 1;
        BORN[at] = Util.m_137550_();
        return at;
    }

    private static int cell(int dir, int line, int i) {
        return switch (dir) {
            case 0 -> line * 4 + i;
            case 1 -> line * 4 + (3 - i);
            case 2 -> i * 4 + line;
            default -> (3 - i) * 4 + line;
        };
    }

    /**
     * Builds the whole next board in next before touching GRID, so a move that changes nothing can
     * be dropped with no side effects.
     */
    private void move(int dir) {
        if (over) {
            return;
        }
        int[] next = new int[16];
        List<Slide> slides = new ArrayList<>();
        long now = Util.m_137550_();
        int gained = 0;
        List<Integer> merged = new ArrayList<>();

        for (int line = 0; line < 4; line++) {
            // live cells, nearest the wall first
            int[] from = new int[4];
            int n = 0;
            for (int i = 0; i < 4; i++) {
                int at = cell(dir, line, i);
                if (GRID[at] != 0) {
                    from[n++] = at;
                }
            }

            // put is the next free slot from the wall, and each tile merges at most once per move
            // because i skips past a merged partner. Example moving left on 1,1,2,_: from is
            // 0,1,2, cells 0 and 1 become tier 2 in cell 0 for 4 points, and the tile in cell 2
            // slides to cell 1, giving 2,2,_,_.
            int put = 0;
            for (int i = 0; i < n; i++) {
                int tier = GRID[from[i]];
                int to = cell(dir, line, put++);
                if (i + 1 < n && GRID[from[i + 1]] == tier) {
                    // Two equal tiers merge to tier + 1, capped at the ORES length, and score 2 to
                    // the power of the new tier; two tier 3 tiles score 16.
                    int up = Math.min(tier + 1, ORES.length);
                    next[to] = up;
                    gained += 1 << up;
                    merged.add(to);
                    slides.add(new Slide(from[i], to, tier));
                    slides.add(new Slide(from[i + 1], to, tier));
                    i++;    // the pair is spent
                } else {
                    next[to] = tier;
                    slides.add(new Slide(from[i], to, tier));
                }
            }
        }

        boolean changed = false;
        for (int i = 0; i < 16; i++) {
            if (next[i] != GRID[i]) {
                changed = true;
            }
        }
        if (!changed) {
            return;         // a dead arrow costs nothing
        }

        // GRID, the slide list and movedAt change together, so render starts this move's slide
        // animation on the next frame.
        System.arraycopy(next, 0, GRID, 0, 16);
        SLIDES.clear();
        SLIDES.addAll(slides);
        movedAt = now;
        for (int at : merged) {
            // The merge bump and the new tile both start only when the slide finishes.
            MERGED[at] = now + SLIDE_MS;
        }
        score += gained;
        int at = spawn();
        if (at >= 0) {
            BORN[at] = now + SLIDE_MS;    // pop in once the slide lands
        }
        if (gained > 0) {
            Tones.tap();
        }
        // Game over is checked after the spawn, on the board the player will see next.
        if (!movable()) {
            over = true;
            keepBest();
        }
    }

    /**
     * True if any cell is empty or equals its right or lower neighbour; i % 4 < 3 keeps the
     * right-hand check inside the row.
     */
    private static boolean movable() {
        for (int i = 0; i < 16; i++) {
            if (GRID[i] == 0) {
                return true;
            }
            if (i % 4 < 3 && GRID[i] == GRID[i + 1]) {
                return true;
            }
            if (i < 12 && GRID[i] == GRID[i + 4]) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        int top = header(g, tr("isaacphone.games.merge").getString(), true);

        int x0 = x + 8;
        int x1 = x + w - 8;
        int half = (x1 - x0 - 5) / 2;
        pill(g, x0, top + 3, x0 + half, tr("isaacphone.games.score"), score);
        pill(g, x0 + half + 5, top + 3, x1, tr("isaacphone.games.top"),
                Math.max(score, ClientConfig.BEST_MERGE.get()));

        // The board fits the width and leaves 70 pixels under the header; cell rounds down and
        // size is rebuilt so tiles and gaps fill it exactly. Example: 163 available gives cell
        // (163 - 20) / 4 = 35 and size 160.
        int size = Math.min(x1 - x0, y + h - top - 70);
        int gap = 4;
        int cell = (size - gap * 5) / 4;
        size = cell * 4 + gap * 5;
        int bx = x + (w - size) / 2;
        int by = top + 34;
        Ui.round(g, bx, by, bx + size, by + size, 9f, 0xFF1A1B24);
        for (int i = 0; i < 16; i++) {
            int cx0 = bx + gap + (i % 4) * (cell + gap);
            int cy0 = by + gap + (i / 4) * (cell + gap);
            Ui.round(g, cx0, cy0, cx0 + cell, cy0 + cell, 6f, 0xFF252733);
        }

        long now = Util.m_137550_();
        // t is the fraction of the slide elapsed; while it is below 1, only the slides are drawn,
        // not GRID.
        float t = (now - movedAt) / (float) SLIDE_MS;
        if (t < 1f && !SLIDES.isEmpty()) {
            // Ease-out: e = 1 - (1 - t)^2, so at t = 0.5 tiles have covered 75% of the way.
            float e = 1f - (1f - t) * (1f - t);
            for (Slide s : SLIDES) {
                float fx = bx + gap + (s.from % 4) * (cell + gap);
                float fy = by + gap + (s.from / 4) * (cell + gap);
                float tx = bx + gap + (s.to % 4) * (cell + gap);
                float ty = by + gap + (s.to / 4) * (cell + gap);
                tile(g, s.tier, fx + (tx - fx) * e, fy + (ty - fy) * e, cell, 1f);
            }
        } else {
            for (int i = 0; i < 16; i++) {
                if (GRID[i] == 0) {
                    continue;
                }
                float scale = 1f;
                // Pop-in grows a tile from 0.4 to full size over POP_MS starting at BORN.
                if (now < BORN[i] + POP_MS && now >= BORN[i]) {
                    scale = 0.4f + 0.6f * (now - BORN[i]) / (float) POP_MS;
                } else if (now < BORN[i]) {
                    continue;       // arriving, not here yet
                }
                // The merge bump overrides the pop-in scale, rising to 1.14 halfway through POP_MS
                // and falling back to 1.
                if (now >= MERGED[i] && now < MERGED[i] + POP_MS) {
                    float p = (now - MERGED[i]) / (float) POP_MS;
                    scale = 1f + 0.14f * (float) Math.sin(p * Math.PI);
                }
                tile(g, GRID[i], bx + gap + (i % 4) * (cell + gap),
                        by + gap + (i / 4) * (cell + gap), cell, scale);
            }
        }

        int below = by + size + 8;
        if (over) {
            // The overlay is drawn 300 units forward, in front of the tier numbers at 250, so it
            // dims icons and numbers alike.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0f, 0f, 300f);
            Ui.round(g, bx, by, bx + size, by + size, 9f, 0xC0101117);
            Ui.center(g, Ui.bold(tr("isaacphone.games.no_moves").getString()), x + w / 2, by + size / 2 - 14, skin.text());
            Ui.center(g, tr("isaacphone.games.final", score), x + w / 2, by + size / 2 - 2, skin.dim());
            g.m_280168_().m_85849_();
        }

        // The button region is registered each frame; its action saves the best score before
        // restart resets score to zero.
        boolean again = phone.hit(x0, below, x1, below + 20, () -> {
            keepBest();
            restart();
        });
        skin.wideButton(g, x0, below, x1, below + 20,
                tr(over ? "isaacphone.games.try_again" : "isaacphone.games.new_game"), over, again);
        Ui.center(g, Component.m_237113_(Ui.clip(tr("isaacphone.games.merge_how").getString(), w - 12)),
                x + w / 2, below + 26, skin.faint());
    }

    private void pill(GuiGraphics g, int x0, int y0, int x1, Component label, int value) {
        PhoneSkin skin = skin();
        skin.panel(g, x0, y0, x1, y0 + 25, 8f, false);
        fit(g, label, (x0 + x1) / 2f, y0 + 3, x1 - x0 - 4, skin.dim(), false);
        fit(g, Ui.bold(String.valueOf(value)), (x0 + x1) / 2f, y0 + 13, x1 - x0 - 4, skin.text(), false);
    }

    private void tile(GuiGraphics g, int tier, float x0, float y0, int cell, float scale) {
        // The gradient runs between the tint mixed 16% toward white and the plain tint, with
        // corners scaled along with the tile.
        int tint = TINTS[Math.min(tier, TINTS.length) - 1];
        float cx = x0 + cell / 2f;
        float cy = y0 + cell / 2f;
        float half = cell / 2f * scale;
        Ui.roundGradient(g, cx - half, cy - half, cx + half, cy + half, 6f * scale,
                Ui.mix(tint, 0xFFFFFFFF, 0.16f), tint);

        // The item icon scales by cell / 22, capped at 1.25, times the animation scale, and is
        // centred by offsetting its 16-pixel square by -8.
        float icon = Math.min(1.25f, cell / 22f) * scale;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0f);
        g.m_280168_().m_85841_(icon, icon, 1f);
        g.m_280480_(stack(tier), -8, -8);
        g.m_280168_().m_85849_();
        if (scale < 0.99f) {
            return;     // the tier number is drawn only at full size
        }

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 250f);
        String n = String.valueOf(tier);
        Ui.text(g, n, Math.round(x0 + cell - 3 - font.m_92895_(n)), Math.round(y0 + cell - 9), 0xD0FFFFFF);
        g.m_280168_().m_85849_();
    }

    @Override
    protected boolean key(int key, int scan, int mods) {
        // Each pair of key codes picks one direction for move: 2 up, 3 down, 0 left, 1 right; any
        // other key returns false.
        int dir = switch (key) {
            case 87, 265 -> 2;
            case 83, 264 -> 3;
            case 65, 263 -> 0;
            case 68, 262 -> 1;
            default -> -1;
        };
        if (dir < 0) {
            return false;
        }
        move(dir);
        return true;
    }

    @Override
    protected boolean dragged(double mx, double my, double dx, double dy) {
        if (swiped) {
            return true;
        }
        dragX += dx;
        dragY += dy;
        // No move fires until the drag covers 12 pixels on either axis; the larger axis then picks
        // the direction, so totals of -15, 5 move left.
        if (Math.max(Math.abs(dragX), Math.abs(dragY)) < 12) {
            return true;
        }
        swiped = true;
        if (Math.abs(dragX) > Math.abs(dragY)) {
            move(dragX < 0 ? 0 : 1);
        } else {
            move(dragY < 0 ? 2 : 3);
        }
        return true;
    }

    @Override
    protected void released() {
        // Ends the gesture so the next drag can swipe again.
        dragX = 0;
        dragY = 0;
        swiped = false;
    }
}
