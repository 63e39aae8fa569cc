package com.valderio.phone.client.ui;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.NewsPacket;
import com.valderio.phone.net.SyncPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Home page with swipeable pages: dashboard and app library. */
public class HomePage extends Page {

    /** Heights of the quick-contact section, update rows and library rows. */
    private static final int QUICK = 46;
    private static final int UPDATE = 22;
    private static final int ROW = 40;
    /** Swipe settle time. */
    private static final long SWIPE_MS = 260;

    private static final String[] DOCK =
            {"isaacphone.app.phone", "isaacphone.app.messages", "isaacphone.app.contacts", "isaacphone.app.settings"};

    /** Dock label scale, capped by the app-row scale. */
    private float dockScale = 1f;
    /** App-row label scale. */
    private float rowScale = 1f;

    /** Resting page (0 dashboard, 1 library), the position swiped from, and the swipe time for animation. */
    private int pane;
    private float from;

    private long swipedAt;

    /** App-library scroll state. */
    private final Scroll library = new Scroll();

    /** Drag distance for page swipes, separate from {@link #library}. */
    private double swipe;

    public HomePage(PhoneScreen phone) {
        super(phone);
    }

    /** Full-bleed skin wallpaper. */
    @Override
    protected void paint(GuiGraphics g, int x0, int y0, int w0, int h0) {
        skin().wallpaper(g, x0, y0, w0, h0, Util.m_137550_());
    }

    /** True while the open page is the app library. */
    public boolean inLibrary() {
        return pane == 1;
    }

    /** Returns to the dashboard; false if already there. */
    public boolean leaveLibrary() {
        if (pane == 0) return false;
        go(0);
        return true;
    }

    /** Snap or animate to page, freezing the mid-swipe position first. */
    private void go(int to) {
        // Capturing the eased position before changing pane lets a swipe reversed mid-animation
        // start from where it is drawn instead of jumping.
        if (to == pane) return;
        from = slide();
        pane = to;
        swipedAt = Util.m_137550_();
        // Entering the library always starts it scrolled to the top.
        if (to == 1) library.top();
    }

    /** Eased current page position (cubic ease-out). */
    private float slide() {
        // Progress is clamped to 0..1, so once SWIPE_MS has passed the position rests exactly on
        // pane.
        float t = Mth.m_14036_((float) (Util.m_137550_() - swipedAt) / SWIPE_MS, 0f, 1f);
        float u = 1 - t;
        // Cubic ease-out: at 130 ms of 260, t = 0.5, u = 0.5 and 1 - u³ = 0.875, so a swipe from 0
        // to 1 sits at 0.875.
        return from + (pane - from) * (1 - u * u * u);
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneSkin skin = skin();
        float at = slide();
        int base = x;
        int shift = Math.round(at * w);
        /* Top edge of the dock. */
        int dockTop = y + h - skin.dockHeight() - 4;
        /* Clip both panes to the area above the dock. */
        phone.clip(g, x, y, x + w, dockTop - 1);
        // Both panes draw while the position is between 0 and 1; at rest only the resting pane
        // draws.
        if (at < 1) {
            // Each pane draws through the x field, so x is shifted here and must be restored
            // before the dots and dock.
            x = base - shift;
            if (skin.dashboard()) dashboard(g);
            else classic(g);
        }
        if (at > 0) {
            x = base + w - shift;
            library(g, dockTop);
        }
        // Restored before the dots and dock so they stay fixed while the panes slide.
        x = base;
        phone.unclip(g);
        dots(g, dockTop, at);
        dock(g);
    }

    /** Pager dots over the dock; tapping one jumps to its page and the swipe does the rest. */
    private void dots(GuiGraphics g, int dockTop, float at) {
        float cx = x + w / 2f;
        float cy = dockTop - 5f;
        for (int i = 0; i < 2; i++) {
            int page = i;
            float dx = cx + (i == 0 ? -3.5f : 3.5f);
            phone.hit(Math.round(dx - 4), Math.round(cy - 4),
                    Math.round(dx + 4), Math.round(cy + 4), () -> go(page));
        }
        skin().pageDots(g, cx, cy, 2, at);
    }

    /** Horizontal drags past a small threshold swipe between pages. */
    @Override
    protected boolean dragged(double mx, double my, double dx, double dy) {
        swipe += dx;
        // Drags add up until they pass 18 pixels; the drag is consumed either way so it never
        // reaches anything else.
        if (Math.abs(swipe) < 18) return true;
        // A leftward drag (negative dx) opens the library and a rightward one returns to the
        // dashboard.
        go(swipe < 0 ? 1 : 0);
        // Resetting the tally means a continuing drag has to cover another 18 pixels before it can
        // switch back.
        swipe = 0;
        return true;
    }

    /** End swipe tracking when the drag ends. */
    @Override
    protected void released() {
        swipe = 0;
    }

    /**
     * In the library the wheel scrolls, and scrolling up at the top returns to the dashboard; on the dashboard
     * scrolling down opens the library.
     */
    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        if (pane == 1) {
            // Only an upward scroll while already at the top leaves the library; otherwise the
            // wheel scrolls it.
            if (delta > 0 && library.at() <= 0) {
                go(0);
                return true;
            }
            library.wheel(delta);
            return true;
        }
        if (delta < 0) {
            go(1);
            return true;
        }
        // An upward scroll on the dashboard is left unconsumed.
        return false;
    }

    /** One update row; {@code app} is null for news. */
    private record Update(long time, @Nullable PhoneSkin.App app, String title, String extra, String text, Runnable open) {
    }

    private void dashboard(GuiGraphics g) {
        PhoneSkin skin = skin();
        // The app row sits 52 pixels above the dock top, and everything on the dashboard must end
        // 4 pixels above it.
        int row = y + h - skin.dockHeight() - 52;
        int limit = row - 4;
        /* The greeting compacts on short screens and expands on tall ones. */
        int room = limit - y;
        int top = skin.greeting(g, x, y, w, System.currentTimeMillis(), room < 155, room >= 175);
        apps(g, row);
        int x0 = x + 6;
        int x1 = x + w - 6;
        List<Update> updates = updates();
        List<String> quick = quick();
        /* Quick contacts only show if the updates section still has room below. */
        int need = updates.isEmpty() ? 0 : ROW;
        if (!quick.isEmpty() && top + QUICK + 4 + need <= limit) {
            quick(g, quick, x0, top, x1);
            top += QUICK + 4;
        }
        if (updates.isEmpty()) {
            // The empty-updates box needs 30 pixels; if it doesn't fit, nothing is drawn.
            if (top + 30 > limit) return;
            skin.section(g, x0, top, x1, top + 30, tr("isaacphone.home.updates"), "", Glyphs.BELL);
            Ui.text(g, tr("isaacphone.home.quiet"), x0 + 8, top + 17, skin.homeDim());
            return;
        }
        /* Show as many update rows as fit. */
        int rows = Math.min(updates.size(), (limit - top - 18) / UPDATE);
        if (rows <= 0) return;
        int bottom = top + 15 + rows * UPDATE + 3;
        skin.section(g, x0, top, x1, bottom, tr("isaacphone.home.updates"), "", Glyphs.BELL);
        int ry = top + 15;
        for (int i = 0; i < rows; i++) {
            Update u = updates.get(i);
            boolean hot = phone.hit(x0, ry, x1, ry + UPDATE, u.open());
            skin.update(g, x0, ry, x1, ry + UPDATE, u.app(), u.title(), u.extra(), u.text(), when(u.time()), hot);
            ry += UPDATE;
        }
    }

    /** A row's time label: relative for updates under a minute old, a brief time otherwise. */
    private static String when(long time) {
        // A time of zero or less gets no label.
        if (time <= 0) return "";
        return System.currentTimeMillis() - time < 60_000L ? Ui.ago(time) : Ui.brief(time);
    }

    /** Unified update stream, newest first: the news feed, each unread thread, and the latest missed call. */
    private List<Update> updates() {
        List<Update> out = new ArrayList<>();
        if (PhoneClient.newsUnseen > 0 && !PhoneClient.news.isEmpty()) {
            // Only the first news item is shown, with the unseen count as its extra label.
            NewsPacket.Item item = PhoneClient.news.get(0);
            String from = item.from().isEmpty() ? tr("isaacphone.news.title").getString() : item.from();
            out.add(new Update(item.time(), null, from, more(PhoneClient.newsUnseen), item.text(), () -> phone.push(new NewsPage(phone))));
        }
        for (PhoneClient.Convo c : PhoneClient.convos) {
            // Blocked threads are never listed, even with unread messages.
            if (c.unread <= 0 || PhoneClient.blocked.contains(c.thread)) continue;
            String thread = c.thread;
            out.add(new Update(c.time, PhoneSkin.App.MESSAGES, PhoneClient.name(c.thread, c.label),
                    more(c.unread), PhoneClient.preview(c), () -> phone.push(new ChatPage(phone, thread))));
        }
        if (PhoneClient.missed > 0) {
            /* Only the newest missed call is listed. */
            for (SyncPacket.Recent r : PhoneClient.recents) {
                // Only the first recent of kind 2 is listed, under the total missed count.
                if (r.kind() != PhoneData.MISSED) continue;
                out.add(new Update(r.time(), PhoneSkin.App.PHONE, PhoneClient.name(r.number(), r.label()),
                        more(PhoneClient.missed), tr("isaacphone.home.missed").getString(),
                        () -> phone.push(new CallsPage(phone, 0))));
                break;
            }
        }
        // Sorting happens after all sources are added, so news, chats and the missed call
        // interleave by time.
        out.sort(Comparator.comparingLong(Update::time).reversed());
        return out;
    }

    /** Count label, shown only for more than one item. */
    private String more(int count) {
        return count > 1 ? tr("isaacphone.home.new", count).getString() : "";
    }

    /**
     * Up to four quick contacts: saved favourites, then non-service chats, then contacts, skipping blocked numbers
     * and the own number.
     */
    private List<String> quick() {
        // Insertion order sets the priority and the set drops a number that appears in several
        // sources.
        Set<String> picks = new LinkedHashSet<>();
        // Favourites count only while they are still saved contacts.
        for (String n : PhoneClient.favorites) if (PhoneClient.saved(n)) picks.add(n);
        for (PhoneClient.Convo c : PhoneClient.convos) {
            if (PhoneClient.serviceName(c.thread) == null) picks.add(c.thread);
        }
        for (SyncPacket.Contact c : PhoneClient.contacts) picks.add(c.number());
        List<String> out = new ArrayList<>();
        for (String n : picks) {
            // Blocked and own numbers are filtered after merging, so they never take one of the
            // four slots.
            if (PhoneClient.blocked.contains(n) || n.equals(PhoneClient.number)) continue;
            out.add(n);
            if (out.size() == 4) break;
        }
        return out;
    }

    /** Quick-contact row under a header with the online count; tapping opens the contact if saved, otherwise the chat. */
    private void quick(GuiGraphics g, List<String> picks, int x0, int top, int x1) {
        PhoneSkin skin = skin();
        /* Count online among all saved contacts, not just the picks shown. */
        int online = 0;
        for (SyncPacket.Contact c : PhoneClient.contacts) {
            if (PhoneClient.online(PhoneClient.idFor(c.number()))) online++;
        }
        skin.section(g, x0, top, x1, top + QUICK, tr("isaacphone.home.contacts"),
                online > 0 ? tr("isaacphone.home.online", online).getString() : "", null);
        // The width is split into four cells, less 8 pixels of margin, whatever the number of
        // picks.
        float cell = (x1 - x0 - 8) / 4f;
        // Fewer than four picks are centred as a group rather than left-aligned.
        float start = (x0 + x1) / 2f - picks.size() * cell / 2f;
        int ay = top + 14;
        for (int i = 0; i < picks.size(); i++) {
            String thread = picks.get(i);
            // Threads starting with "g" are treated as groups: no player id, and a tap always
            // opens the chat.
            boolean group = thread.startsWith("g");
            PhoneClient.Convo convo = PhoneClient.convo(thread).orElse(null);
            String name = group ? PhoneClient.name(thread, convo == null ? null : convo.label)
                    : PhoneClient.display(thread);
            UUID id = group ? null : PhoneClient.idFor(thread);
            float cx = start + cell * (i + 0.5f);
            Runnable open = !group && PhoneClient.saved(thread)
                    ? (() -> phone.push(new ContactPage(phone, thread)))
                    : (() -> phone.push(new ChatPage(phone, thread)));
            boolean hot = phone.hit(Math.round(cx - cell / 2), ay - 3,
                    Math.round(cx + cell / 2), ay + 33, open);
            skin.quickContact(g, cx, ay, Math.round(cell), thread, id, name,
                    PhoneClient.online(id), convo == null ? 0 : convo.unread, hot);
        }
    }

    /** Clock header with notification cards for news, the latest unread chat and missed calls. */
    private void classic(GuiGraphics g) {
        PhoneSkin skin = skin();
        PhoneClient.Convo latest = null;
        for (PhoneClient.Convo c : PhoneClient.convos) {
            if (c.unread <= 0 || PhoneClient.blocked.contains(c.thread)) continue;
            latest = c;
            break;
        }
        boolean news = PhoneClient.newsUnseen > 0 && !PhoneClient.news.isEmpty();
        // Compact mode applies only to the clock and is switched off right after so other skin
        // drawing is unaffected.
        skin.compact(news || latest != null || PhoneClient.missed > 0);
        int top = skin.clock(g, x, y, w, System.currentTimeMillis());
        skin.compact(false);

        int row = y + h - skin.dockHeight() - 52;
        apps(g, row);
        int limit = row - 4;
        // Each card is 30 pixels high plus a 4-pixel gap and is drawn only if it fits entirely
        // above the app row.
        if (news && top + 30 <= limit) {
            NewsPacket.Item item = PhoneClient.news.get(0);
            int x0 = x + 6;
            int x1 = x + w - 6;
            int y0 = top;
            boolean hot = phone.hit(x0, y0, x1, y0 + 30, () -> phone.push(new NewsPage(phone)));
            String from = item.from().isEmpty() ? tr("isaacphone.news.title").getString() : item.from();
            skin.newsCard(g, x0, y0, x1, y0 + 30, from, item.text(), PhoneClient.newsUnseen, hot);
            top += 34;
        }
        if (latest != null && top + 30 <= limit) {
            String thread = latest.thread;
            card(g, top, PhoneSkin.App.MESSAGES, PhoneClient.name(latest.thread, latest.label),
                    PhoneClient.preview(latest), PhoneClient.unread(),
                    () -> phone.push(new ChatPage(phone, thread)));
            top += 34;
        }
        if (PhoneClient.missed > 0 && top + 30 <= limit) {
            String who = "";
            for (SyncPacket.Recent r : PhoneClient.recents) {
                if (r.kind() == PhoneData.MISSED) { who = PhoneClient.name(r.number(), r.label()); break; }
            }
            card(g, top, PhoneSkin.App.PHONE, who, tr("isaacphone.home.missed").getString(),
                    PhoneClient.missed, () -> phone.push(new CallsPage(phone, 0)));
            return;
        }
    }

    /** Home app row above the dock; labels shrink so the widest fits its cell. */
    private void apps(GuiGraphics g, int top) {
        float cell = (w - 10) / 4f;
        List<Apps.App> row = Apps.home();
        // Starting at 1 keeps the division finite when no label has width.
        int widest = 1;
        for (Apps.App app : row) widest = Math.max(widest, font.m_92852_(app.label().get()));
        // The scale never exceeds 1; labels only shrink.
        float scale = Math.min(1f, (cell - 2f) / widest);
        // Stored so the dock can cap its label scale to match.
        rowScale = scale;
        for (int i = 0; i < row.size(); i++) {
            tile(g, row.get(i), x + 5 + cell * (i + 0.5f), top, scale);
        }
    }

    /** One app tile centred on {@code cx}; {@code scale} shrinks an over-wide label to fit its cell. */
    private void tile(GuiGraphics g, Apps.App app, float cx, int top, float scale) {
        int ix = Math.round(cx - 13);
        boolean hot = phone.hit(ix - 2, top - 2, ix + 28, top + 38, () -> app.open().accept(phone));
        Component label = app.label().get();
        app.paint(g, skin(), cx, top, room(label, scale), label, app.badge().getAsInt(), hot);
    }

    /** The app library: a scrolling grid of every app. */
    private void library(GuiGraphics g, int dockTop) {
        PhoneSkin skin = skin();
        skin.libraryTitle(g, Ui.bold(tr("isaacphone.home.library").getString()), x + 9, y + 5);
        int top = y + 22;
        int bottom = dockTop - 11;
        List<Apps.App> all = Apps.all();
        float cell = (w - 10) / 4f;
        int widest = 1;
        for (Apps.App app : all) widest = Math.max(widest, font.m_92852_(app.label().get()));
        float scale = Math.min(1f, (cell - 2f) / widest);
        int off = library.at();
        phone.clip(g, x, top, x + w, bottom);
        for (int i = 0; i < all.size(); i++) {
            int ty = top + 2 + (i / 4) * ROW - off;
            // Rows lying wholly outside the clipped area are skipped.
            if (ty + ROW < top || ty > bottom) continue;
            tile(g, all.get(i), x + 5 + cell * (i % 4 + 0.5f), ty, scale);
        }
        phone.unclip(g);
        // Content height rounds the app count up to whole rows of four: 9 apps make 3 rows, 3 × 40
        // + 4 = 124.
        library.content = (all.size() + 3) / 4 * ROW + 4;
        // The scroll sizes are refreshed on every draw from the current app list and view height.
        library.view = bottom - top;
        library.bar(g, skin, x + w - 3, top, bottom - top);
    }

    /** Label room for the given scale. */
    private int room(Component label, float scale) {
        // Full-size labels get 4 pixels of padding and shrunk ones 2 after scaling.
        return scale >= 1f ? font.m_92852_(label) + 4 : Math.round(font.m_92852_(label) * scale) + 2;
    }

    /** Full-width notification card. */
    private void card(GuiGraphics g, int top, PhoneSkin.App app, String title, String text, int count, Runnable action) {
        int x0 = x + 6;
        int x1 = x + w - 6;
        boolean hot = phone.hit(x0, top, x1, top + 30, action);
        skin().card(g, x0, top, x1, top + 30, app, title, text, count, hot);
    }

    /** Dock with Phone, Messages, Contacts and Settings. */
    private void dock(GuiGraphics g) {
        PhoneSkin skin = skin();
        int height = skin.dockHeight();
        int top = y + h - height - 4;
        skin.dock(g, x + 5, top, x + w - 5, top + height);
        float cell = (w - 10) / 4f;
        /* On dashboard skins, shrink dock labels so the widest fits its cell. */
        dockScale = 1f;
        if (skin.dashboard()) {
            int widest = 0;
            for (String key : DOCK) widest = Math.max(widest, font.m_92852_(tr(key)));
            // Capped by the app-row scale so dock labels are never larger than the row above; the
            // max guards against a zero width.
            dockScale = Math.min(rowScale, (cell - 4f) / Math.max(1, widest));
        }
        app(g, 0, cell, top, PhoneSkin.App.PHONE, "isaacphone.app.phone", PhoneClient.missed,
                () -> phone.push(new CallsPage(phone, 0)));
        app(g, 1, cell, top, PhoneSkin.App.MESSAGES, "isaacphone.app.messages",
                PhoneClient.unread() + PhoneClient.newsUnseen, () -> phone.push(new ChatsPage(phone)));
        app(g, 2, cell, top, PhoneSkin.App.CONTACTS, "isaacphone.app.contacts", 0,
                () -> phone.push(new CallsPage(phone, 1)));
        app(g, 3, cell, top, PhoneSkin.App.SETTINGS, "isaacphone.app.settings", 0, () -> phone.push(new SettingsPage(phone)));
    }

    private void app(GuiGraphics g, int i, float cell, int top, PhoneSkin.App app, String key, int badge, Runnable action) {
        float cx = x + 5 + cell * (i + 0.5f);
        int ix = Math.round(cx - 11);
        int iy = top + 6;
        boolean hot = phone.hit(ix - 2, iy - 3, ix + 24, iy + 38, action);
        // Dashboard skins size the label room from the scaled text; other skins give the whole
        // cell.
        int room = skin().dashboard() ? room(tr(key), dockScale) + 4 : Math.round(cell);
        skin().app(g, app, cx, top, room, tr(key), badge, hot);
    }
}
