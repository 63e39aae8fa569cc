/*
 * Draws a top-down map page that gathers pins from the server's pin list, the world spawn, the
 * client's last death location and locally saved pins, keeps only those in the current dimension,
 * and projects them onto the screen at the current zoom scale. Taps and drags share one gesture:
 * press stores a deferred action, dragged adds up movement and pans once it passes 3 pixels, and
 * released runs the action only if it never did. The zoom index is static, so it carries over
 * between page instances, while the view centre, follow flag and picked pin belong to each page. A
 * picked pin's card offers navigation plus chat, removal or saving, and saving hands off to
 * MapPinPage.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.MapTiles;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.SavedPins;
import com.valderio.phone.client.Waypoint;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.PinsPacket;
import com.valderio.phone.server.Live;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A pannable, zoomable map. Dragging pans, scrolling zooms; while following it stays
 * centred on your arrow. Tapping the ground drops a spot pin; tapping any pin brings up
 * its detail card.
 *
 * <p>Only locations in the dimension you're standing in are shown.</p>
 */
public class MapPage extends Page {

    /**
     * Pixels per world block at each zoom level; index 0 is the closest (4 px per block) and
     * higher indices zoom out.
     */
    private static final float[] ZOOMS = {4f, 2f, 1f, 0.5f};

    /**
     * Spot kinds; each value also indexes COLORS, so a new kind needs a colour entry at the same
     * position.
     */
    private static final int HOME = 0;
    private static final int SPAWN = 1;
    private static final int DEATH = 2;
    private static final int PLACE = 3;
    private static final int LIVE = 4;
    private static final int SAVED = 5;
    private static final int SPOT = 6;
    private static final int[] COLORS = {
            0xFFF0A33C, 0xFF6F7C9E, 0xFF4A4A57, 0xFF3D8BFF, 0xFF34C759, 0xFF8781D8, 0xFFE0705A
    };

    /**
     * Index into ZOOMS, starting at 2 px per block; being static, a newly opened map keeps the
     * last zoom level.
     */
    private static int zoom = 1;

    /** Where the view is centred, in world x/z; ignored while {@link #follow} is on. */
    private double cx;
    private double cz;
    private boolean follow = true;

    /**
     * pressing, moved and tap describe one gesture: press arms them, dragged adds to moved, and
     * released runs tap only when moved stayed at or below 3, then disarms.
     */
    private boolean pressing;
    private double moved;
    @Nullable
    private Runnable tap;
    /**
     * Counts tick calls so pins can be re-requested on a fixed period.
     */
    private int clock;
    @Nullable
    private Spot picked;

    public MapPage(PhoneScreen phone) {
        super(phone);
    }

    @Override
    protected void shown() {
        // Pins are requested each time the page is shown, including on return from MapPinPage.
        PhoneClient.act(ActionPacket.Op.PINS);
        Minecraft mc = Minecraft.m_91087_();
        if (picked == null || picked.kind != SPOT || mc.f_91073_ == null) return;
        // A brand-new pin gets named while its card is up, then comes back here. Follow it
        // across that, so the card points at the saved entry.
        for (Spot s : spots(mc.f_91073_.m_46472_().m_135782_().toString())) {
            // Matching uses x and z only; if several saved pins share them, the last one in the
            // list wins.
            if (s.kind == SAVED && s.x == picked.x && s.z == picked.z) picked = s;
        }
    }

    @Override
    protected void tick() {
        // Ask the server for fresh pins every 100 ticks.
        if (++clock % 100 == 0) PhoneClient.act(ActionPacket.Op.PINS);
    }

    /**
     * Builds the spots for one dimension id in a fixed order: server pins, spawn, last death, then
     * saved pins; render draws in this order, so later entries paint over earlier ones.
     */
    private List<Spot> spots(String dim) {
        List<Spot> out = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();

        for (PinsPacket.Pin p : PhoneClient.pins) {
            if (!p.dimension().equals(dim)) continue;
            if (p.kind() == PinsPacket.HOME) {
                out.add(new Spot(HOME, p.x(), p.y(), p.z(), dim,
                        tr("isaacphone.map.home").getString(), null, "", 0, -1, 0L));
                continue;
            }
            // Any server pin kind other than HOME or LIVE is shown as a PLACE.
            int kind = p.kind() == PinsPacket.LIVE ? LIVE : PLACE;
            out.add(new Spot(kind, p.x(), p.y(), p.z(), dim, PhoneClient.display(p.number()),
                    PhoneClient.idFor(p.number()), p.thread(), p.msg(), -1, p.time()));
        }

        // The world spawn, unless a home pin already sits on it.
        if (mc.f_91073_ != null && mc.f_91073_.m_46472_() == Level.f_46428_) {
            // The spawn is hidden when a HOME spot differs from it by less than 4 on both x and z;
            // e.g. home at 100,200 and spawn at 103,197 shows only the home pin.
            BlockPos s = mc.f_91073_.m_220360_();
            boolean near = false;
            for (Spot o : out) {
                if (o.kind == HOME && Math.abs(o.x - s.m_123341_()) < 4 && Math.abs(o.z - s.m_123343_()) < 4) {
                    near = true;
                }
            }
            if (!near) {
                out.add(new Spot(SPAWN, s.m_123341_(), s.m_123342_(), s.m_123343_(), dim,
                        tr("isaacphone.map.spawn").getString(), null, "", 0, -1, 0L));
            }
        }

        // The client remembers where you last died.
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_219759_().ifPresent(d -> {
                // A death recorded in another dimension is skipped.
                if (!d.m_122640_().m_135782_().toString().equals(dim)) return;
                BlockPos p = d.m_122646_();
                out.add(new Spot(DEATH, p.m_123341_(), p.m_123342_(), p.m_123343_(), dim,
                        tr("isaacphone.map.death").getString(), null, "", 0, -1, 0L));
            });
        }

        // Spots you pinned by hand.
        List<SavedPins.Pin> saved = SavedPins.list();
        for (int i = 0; i < saved.size(); i++) {
            SavedPins.Pin p = saved.get(i);
            // The loop index becomes the spot's index, so removal can later address the same
            // position in SavedPins.
            if (p.dimension().equals(dim)) out.add(new Spot(SAVED, p.x(), p.y(), p.z(), dim,
                    p.name(), null, "", 0, i, 0L));
        }
        return out;
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        int top = header(g, tr("isaacphone.app.maps").getString(), true);
        action(g, Glyphs.NAV, 9, this::locate);

        // Without a level or player, only the header and locate action are drawn, and nothing
        // below is clipped or made tappable.
        if (mc.f_91073_ == null || me == null) return;

        int x0 = x;
        int x1 = x + w;
        int y0 = top;
        // The map area reaches 10 pixels below the page's nominal bottom.
        int y1 = y + h + 10;
        float scale = ZOOMS[zoom];

        // Interpolate the follow so the arrow glides instead of stepping a block at a time.
        double px = Mth.m_14139_(partialTick, me.f_19854_, me.m_20185_());
        double pz = Mth.m_14139_(partialTick, me.f_19856_, me.m_20189_());
        if (follow) {
            cx = px;
            cz = pz;
        }

        // Visible world bounds are half the area's pixel span divided by scale on each side of the
        // centre; e.g. 160 pixels wide at 2 px per block covers 40 blocks either side of cx.
        double vx0 = cx - (x1 - x0) / 2.0 / scale;
        double vz0 = cz - (y1 - y0) / 2.0 / scale;
        double vx1 = cx + (x1 - x0) / 2.0 / scale;
        double vz1 = cz + (y1 - y0) / 2.0 / scale;
        MapTiles.prepare(mc.f_91073_, vx0, vz0, vx1, vz1, scale >= 1 ? 1 : 2, 10, Mth.m_14107_(me.m_20186_()));

        phone.clip(g, x0, y0, x1, y1);
        g.m_280509_(x0, y0, x1, y1, 0xFF24272A);
        Ui.region(g, MapTiles.ID, x0, y0, x1, y1,
                MapTiles.u(vx0), MapTiles.v(vz0), MapTiles.u(vx1), MapTiles.v(vz1));

        // Drag to pan; tap to drop a spot under your finger. Acting on release, not press,
        // so a drag doesn't drop a stray pin.
        phone.hit(x0, y0, x1, y1, () -> {
            // Inverts the pin projection: the click's offset from the area centre, divided by the
            // current scale, added to the view centre.
            double wx = cx + (phone.clickX() - (x0 + x1) / 2.0) / ZOOMS[zoom];
            double wz = cz + (phone.clickY() - (y0 + y1) / 2.0) / ZOOMS[zoom];
            press(() -> drop(Mth.m_14107_(wx), Mth.m_14107_(wz)));
        });

        String dim = mc.f_91073_.m_46472_().m_135782_().toString();
        List<Spot> spots = spots(dim);
        // A SPOT never appears in the list from spots, so it is excluded here; otherwise the
        // lookup would fail and clear a freshly dropped pin.
        if (picked != null && picked.kind != SPOT) {
            // Keep the chosen card pointing at the same entry across a re-fetch — it
            // replaces every pin with a fresh object.
            boolean still = false;
            for (Spot s : spots) {
                if (s.same(picked)) {
                    picked = s;
                    still = true;
                }
            }
            if (!still) picked = null;
        }
        // The card is 30 pixels tall for the player info and 60 for a pin's details with its
        // button row; pins and zoom buttons are laid out above cardTop.
        int card = picked == null ? 30 : 60;
        int cardTop = y + h - 4 - card;
        long now = Util.m_137550_();

        // Everything else first, the chosen pin on top of the lot.
        for (Spot s : spots) if (!s.same(picked)) pin(g, s, false, now, x0, y0, x1, cardTop, vx0, vz0, scale);

        // The player arrow uses the interpolated position and is drawn only within 12 pixels of
        // the map area.
        float meX = (float) (x0 + (px - vx0) * scale);
        float meY = (float) (y0 + (pz - vz0) * scale);
        if (meX > x0 - 12 && meX < x1 + 12 && meY > y0 - 12 && meY < y1 + 12) {
            skin.mapMe(g, meX, meY, me.m_146908_() + 180);
        }
        if (picked != null) pin(g, picked, true, now, x0, y0, x1, cardTop, vx0, vz0, scale);

        // Zoom buttons, bottom-right above the card.
        int bx = x1 - 15;
        int by = cardTop - 14;
        boolean out = zoom < ZOOMS.length - 1;
        boolean in = zoom > 0;
        // Hit areas exist only for an enabled direction, so a disabled button neither highlights
        // nor reacts; the bar-shaped button raises the index, which zooms out.
        boolean outHot = out && phone.hit(bx - 10, by - 10, bx + 10, by + 10, () -> zoom++);
        skin.mapButton(g, bx, by, 9, outHot);
        Ui.round(g, bx - 3.5f, by - 0.6f, bx + 3.5f, by + 0.6f, .6f, out ? 0xFFFFFFFF : 0x55FFFFFF);

        boolean inHot = in && phone.hit(bx - 10, by - 32, bx + 10, by - 12, () -> zoom--);
        skin.mapButton(g, bx, by - 22, 9, inHot);
        Glyphs.PLUS.center(g, bx, by - 22, 7f, in ? 0xFFFFFFFF : 0x55FFFFFF);

        // The locate button only appears once following has stopped.
        if (!follow) {
            boolean home = phone.hit(bx - 10, by - 54, bx + 10, by - 34, this::locate);
            skin.mapButton(g, bx, by - 44, 9, home);
            Glyphs.NAV.center(g, bx, by - 44, 7f, skin.accent());
        }

        if (picked == null) info(g, me, mc, x0 + 6, cardTop, x1 - 6, cardTop + card);
        else details(g, me, picked, x0 + 6, cardTop, x1 - 6, cardTop + card);

        phone.unclip(g);
    }

    /**
     * Projects the block centre (coordinate + 0.5) onto the screen; y1 is the card's top here, so
     * pins hidden behind the card count as outside.
     */
    private void pin(GuiGraphics g, Spot s, boolean chosen, long now,
                     int x0, int y0, int x1, int y1, double vx0, double vz0, float scale) {
        PhoneSkin skin = skin();
        float sx = (float) (x0 + (s.x + 0.5 - vx0) * scale);
        float sy = (float) (y0 + (s.z + 0.5 - vz0) * scale);
        // Pins outside the visible area (or under the card) show as a small dot on the edge.
        boolean inside = sx >= x0 + 7 && sx <= x1 - 7 && sy >= y0 + 7 && sy <= y1 - 3;

        if (!inside) {
            // Clamp it to the edge; tapping it centres the map on the pin.
            sx = Mth.m_14036_(sx, x0 + 6, x1 - 6);
            sy = Mth.m_14036_(sy, y0 + 6, y1 - 4);
            Ui.circle(g, sx, sy, 3.6f, 0xCCFFFFFF);
            Ui.circle(g, sx, sy, 2.7f, COLORS[s.kind]);
            int hx = Math.round(sx);
            int hy = Math.round(sy);
            // Tapping an edge dot selects the pin, stops following and centres the view on it.
            phone.hit(hx - 6, hy - 6, hx + 6, hy + 6, () -> press(() -> {
                picked = s;
                follow = false;
                cx = s.x + 0.5;
                cz = s.z + 0.5;
            }));
            return;
        }

        float r = chosen ? 7.5f : 6.2f;
        if (s.kind == LIVE) {
            // ping goes from 0 to 1 every 1600 ms, so the ring grows by 6 pixels while fading,
            // then restarts.
            float ping = (now % 1600L) / 1600f;
            Ui.circle(g, sx, sy, r + 2 + 6 * ping, Ui.alpha(skin.positive(), 0.45f * (1 - ping)));
        }

        if (s.kind == PLACE || s.kind == LIVE) {
            // People's pins show their face, or their initial.
            skin.mapPin(g, sx, sy, r, COLORS[s.kind], null, chosen);
            if (s.face != null) Ui.face(g, Ui.skin(s.face), sx, sy, r - .6f);
            else Ui.center(g, Component.m_237113_(initial(s.label)),
                    Math.round(sx), Math.round(sy - 3.5f), 0xFFFFFFFF);
        } else {
            skin.mapPin(g, sx, sy, r, COLORS[s.kind], glyph(s.kind), chosen);
        }

        int hx = Math.round(sx);
        int hy = Math.round(sy);
        // The tap area is a 16-pixel square around the pin, and selection waits until release like
        // every other tap.
        phone.hit(hx - 8, hy - 8, hx + 8, hy + 8, () -> press(() -> picked = s));
    }

    private static String initial(String name) {
        String t = name.trim();
        // Takes the first code point rather than the first char, so a name starting with a
        // surrogate pair keeps both halves; a blank name gives "?".
        return t.isEmpty() ? "?" : t.substring(0, t.offsetByCodePoints(0, 1)).toUpperCase();
    }

    /**
     * PLACE, LIVE and SPOT all fall through to the plain pin glyph.
     */
    private static Glyph glyph(int kind) {
        return switch (kind) {
            case HOME -> Glyphs.HOME;
            case SPAWN -> Glyphs.FLAG;
            case DEATH -> Glyphs.SKULL;
            case SAVED -> Glyphs.STAR;
            default -> Glyphs.PIN;
        };
    }

    private void info(GuiGraphics g, LocalPlayer me, Minecraft mc, int x0, int y0, int x1, int y1) {
        PhoneSkin skin = skin();
        skin.mapCard(g, x0, y0, x1, y1);
        phone.hit(x0, y0, x1, y1, () -> {
        });

        float yaw = Mth.m_14177_(me.m_146908_() + 180);
        // Splits yaw into eight 45-degree sectors; floorMod wraps negatives, so -100 rounds to
        // sector -2 and becomes 6.
        int dir = Math.floorMod(Math.round(yaw / 45), 8);
        // The arrow is drawn at the origin after the pose is moved to the icon position and
        // rotated by yaw, then the pose is restored so later drawing is unaffected.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x0 + 14, y0 + 15, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(yaw));
        Glyphs.NAV.center(g, 0, 0, 9f, skin.accent());
        g.m_280168_().m_85849_();

        BlockPos pos = me.m_20183_();
        String biome = WeatherPage.biomeName(mc.f_91073_.m_204166_(pos));
        String head = tr("isaacphone.map.dir." + dir).getString() + (biome.isEmpty() ? "" : " · " + biome);
        Ui.text(g, Ui.bold(Ui.clip(head, x1 - x0 - 34)), x0 + 27, y0 + 5, skin.text());
        Ui.text(g, Ui.clip(pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_(), x1 - x0 - 34),
                x0 + 27, y0 + 16, skin.dim());
    }

    private void details(GuiGraphics g, LocalPlayer me, Spot s, int x0, int y0, int x1, int y1) {
        PhoneSkin skin = skin();
        skin.mapCard(g, x0, y0, x1, y1);
        phone.hit(x0, y0, x1, y1, () -> {
        });

        // A person's pin shows their avatar.
        if (s.kind == PLACE || s.kind == LIVE) {
            skin.avatar(g, s.face, s.label, x0 + 7, y0 + 6, 16, skin.page());
        } else {
            skin.appIcon(g, x0 + 15, y0 + 14, 16, COLORS[s.kind], glyph(s.kind));
        }

        boolean close = phone.hit(x1 - 20, y0, x1, y0 + 20, () -> picked = null);
        Glyphs.CROSS.center(g, x1 - 11, y0 + 10, 6f, close ? skin.text() : skin.faint());

        Ui.text(g, Ui.bold(Ui.clip(s.label, x1 - x0 - 50)), x0 + 28, y0 + 5, skin.text());
        Ui.text(g, Ui.clip(sub(me, s), x1 - x0 - 34), x0 + 28, y0 + 16, skin.dim());

        int by = y0 + 32;
        boolean going = going(s);
        // LIVE spots use follow wording, others go or stop, and the label flips with going.
        String main = s.kind == LIVE ? going ? "isaacphone.chat.live_following" : "isaacphone.chat.live_follow"
                : going ? "isaacphone.map.stop" : "isaacphone.map.go";
        String extra = switch (s.kind) {
            case PLACE, LIVE -> "isaacphone.map.chat";
            case SAVED -> "isaacphone.map.remove";
            // Save is offered only while SavedPins has room; at MAX, extra is null and the main
            // button takes the full width.
            case SPOT -> SavedPins.list().size() < SavedPins.MAX ? "isaacphone.map.save" : null;
            default -> null;
        };

        // Two buttons only exist when there's something else to do; otherwise the one
        // button gets the whole width.
        int mid = extra == null ? x1 - 7 : x0 + (x1 - x0) * 3 / 5;
        boolean goHot = phone.hit(x0 + 7, by, mid, by + 20, () -> go(s));
        skin.wideButton(g, x0 + 7, by, mid, by + 20, tr(main), !going, goHot);
        if (extra == null) return;
        boolean moreHot = phone.hit(mid + 5, by, x1 - 7, by + 20, () -> more(s));
        skin.wideButton(g, mid + 5, by, x1 - 7, by + 20, tr(extra), false, moreHot);
    }

    private String sub(LocalPlayer me, Spot s) {
        double dx = s.x + .5 - me.m_20185_();
        // Straight-line distance in blocks, using block centres for x and z but the raw y.
        double dy = s.y - me.m_20186_();
        double dz = s.z + .5 - me.m_20189_();
        String away = tr("isaacphone.waypoint.meters", Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz))).getString();
        if (s.kind == LIVE) return tr("isaacphone.chat.live").getString() + " · " + away;
        // A time of 0 falls through, so such places show coordinates instead.
        if (s.kind == PLACE && s.time > 0) return away + " · " + Ui.ago(s.time);
        // Otherwise show the coordinates.
        return away + " · " + s.x + ", " + s.y + ", " + s.z;
    }

    private Waypoint.Target target(Spot s) {
        return new Waypoint.Target(s.x, s.y, s.z, s.dimension, s.label);
    }

    private boolean going(Spot s) {
        // LIVE spots are checked by their thread and message key, every other kind by a target
        // built from position, dimension and label.
        return s.kind == LIVE ? Waypoint.following(Live.key(s.thread, s.msg)) : Waypoint.active(target(s));
    }

    private void go(Spot s) {
        if (s.kind == LIVE) {
            // Following a live location is delegated to PhoneClient, with no toggle or notice
            // shown here.
            PhoneClient.follow(s.thread, s.msg, s.label);
            return;
        }
        boolean on = Waypoint.toggle(target(s));
        phone.notice(tr(on ? "isaacphone.waypoint.started" : "isaacphone.waypoint.stopped"));
    }

    private void more(Spot s) {
        switch (s.kind) {
            case PLACE, LIVE -> phone.push(new ChatPage(phone, s.thread));
            case SAVED -> {
                // index is the SavedPins position captured when spots last ran.
                SavedPins.remove(s.index);
                picked = null;
                phone.notice(tr("isaacphone.map.removed"));
            }
            // The SPOT stays picked; when this page is shown again, shown() swaps it for the saved
            // entry at the same x and z.
            case SPOT -> phone.push(new MapPinPage(phone, s.x, s.y, s.z, s.dimension, s.label));
            default -> {
            }
        }
    }

    /** Drop a pin where you tapped, one block above the ground there. */
    private void drop(int wx, int wz) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // While a card is up, tapping the map only dismisses it.
        if (picked != null) {
            picked = null;
            return;
        }
        // Integer.MIN_VALUE means no known height there, and then the player's own y is used.
        int h = MapTiles.heightAt(wx, wz);
        int wy = h == Integer.MIN_VALUE ? Mth.m_14107_(mc.f_91074_.m_20186_()) : h + 1;
        // Name it after the biome if the chunk is loaded.
        String label = tr("isaacphone.map.spot").getString();
        BlockPos pos = new BlockPos(wx, wy, wz);
        // Chunk coordinates are block coordinates shifted right by 4, which also rounds negatives
        // down.
        if (mc.f_91073_.m_7232_(wx >> 4, wz >> 4)) {
            String biome = WeatherPage.biomeName(mc.f_91073_.m_204166_(pos));
            if (!biome.isEmpty()) label = biome;
        }
        // The new spot exists only in picked; it reaches SavedPins only through MapPinPage.
        picked = new Spot(SPOT, wx, wy, wz, mc.f_91073_.m_46472_().m_135782_().toString(),
                label, null, "", 0, -1, 0L);
    }

    private void locate() {
        follow = true;
    }

    private void press(Runnable action) {
        pressing = true;
        moved = 0;
        tap = action;
    }

    @Override
    protected boolean dragged(double mx, double my, double dx, double dy) {
        // Only a gesture armed by press pans; other drags are left unhandled.
        if (!pressing) return false;
        // Movement is summed as absolute x plus y over the whole gesture; movement before the
        // threshold is never applied to the view.
        moved += Math.abs(dx) + Math.abs(dy);
        // A real drag stops following you. A twitch doesn't.
        if (moved > 3) {
            follow = false;
            // Subtracting the pixel delta over scale makes the ground follow the pointer; at 4 px
            // per block a 20-pixel drag moves 5 blocks.
            cx -= dx / ZOOMS[zoom];
            cz -= dy / ZOOMS[zoom];
        }
        return true;
    }

    @Override
    protected void released() {
        // tap is cleared whether or not it ran, so a later release can't fire a stale action.
        if (pressing && moved <= 3 && tap != null) tap.run();
        pressing = false;
        tap = null;
    }

    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        // Scrolling up lowers the index (zooms in) and down raises it, clamped to the ZOOMS range.
        zoom = Mth.m_14045_(zoom + (delta > 0 ? -1 : 1), 0, ZOOMS.length - 1);
        return true;
    }

    /** A place worth marking on the ground, whatever it came from. */
    record Spot(int kind, int x, int y, int z, String dimension, String label,
                @Nullable UUID face, String thread, int msg, int index, long time) {

        /** Whether o is the same entry, possibly re-created by a refresh. */
        boolean same(@Nullable Spot o) {
            // y, label and face are not compared, so an entry re-created with a new height or
            // label still matches.
            return o != null && o.kind == kind && o.x == x && o.z == z
                    && o.msg == msg && o.index == index && o.thread.equals(thread);
        }
    }
}
