package com.valderio.phone.client.ui;

import com.valderio.phone.client.Keys;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.PhoneToast;
import com.valderio.phone.client.Photos;
import com.valderio.phone.client.Tones;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.server.Calls;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The phone screen: draws the phone body over the world and runs whichever
 * {@link Page} is on top, sliding between pages.
 *
 * <p>Click targets are recorded with {@link #hit} while drawing and used for
 * the clicks that follow the frame.
 */
public class PhoneScreen extends Screen {

    /** Height of the in-phone status-bar strip. */
    private static final int STATUS = 13;
    /** Height of the in-phone home-indicator strip. */
    private static final int HOME = 10;
    /** Body lift-in and close times, and the page slide duration. */
    private static final long OPEN_MS = 240L;
    /**
     * Closing draws for CLOSE_MS before the screen removes itself; input stays off for SLIDE_MS
     * after every page change.
     */
    private static final long CLOSE_MS = 150L;
    private static final long SLIDE_MS = 170L;

    private final PhoneSkin skin;
    /**
     * History beneath the current page; the current page is never on it, and an empty stack means
     * the current page is the root.
     */
    private final Deque<Page> stack = new ArrayDeque<>();
    private Page page;

    /** The drawn phone body. */
    private int px, py, pw, ph;
    /** The usable screen rect inside the bezel. */
    private int sx, sy, sw, sh;

    /**
     * openedAt is 0 only before the first show; closingAt is 0 whenever no close is running.
     */
    private long openedAt;
    private long closingAt;
    private long pageAt;
    /**
     * 1 for forward moves and -1 for back; this scales the 22 px slide offset.
     */
    private int slideDir;
    /** Combined render transform: lift (y) and page shift (x). */
    private int shiftX, shiftY;

    /**
     * Held at -1 while not interactive, so nothing on screen reads as hovered during the
     * animation.
     */
    private int mouseX = -1, mouseY = -1;
    /** The position of the last left click. */
    private double clickX, clickY;
    /**
     * Rebuilt on every frame; live keeps a copy of the last finished frame, which is what clicks
     * test against.
     */
    private final List<Hit> hits = new ArrayList<>();
    private List<Hit> live = List.of();
    /**
     * Each entry is already intersected with the one below it, in unshifted coordinates.
     */
    private final Deque<int[]> clips = new ArrayDeque<>();

    private @Nullable Component notice;
    private long noticeAt;

    /** True while another screen is shown temporarily in place of this one. */
    private boolean parked;

    public PhoneScreen(PhoneSkin skin) {
        super(Component.m_237115_("item.isaacphone.phone"));
        this.skin = skin;
        this.page = new HomePage(this);
    }

    public PhoneSkin skin() {
        return skin;
    }

    /**
     * Lays out the phone and mounts the current page. On the first show it also
     * requests a sync and puts the call page on top while a call is active.
     */
    @Override
    protected void m_7856_() {
        this.f_96547_ = Ui.font();
        int bezel = skin.bezel();
        // Window height less the margin, clamped to 180..300 (320 on dashboard skins); e.g. a 260
        // high window with a 40 margin gives 220.
        this.ph = Mth.m_14045_(this.f_96544_ - skin.margin(), 180, skin.dashboard() ? 320 : 300);
        this.pw = Math.round(this.ph * skin.aspect());
        this.px = (this.f_96543_ - pw) / 2;
        this.py = (this.f_96544_ - ph) / 2 + skin.offset();
        this.sx = px + bezel;
        this.sy = py + bezel;
        this.sw = pw - 2 * bezel;
        this.sh = ph - 2 * bezel;

        // unpark restamps openedAt, so a screen shown again after parking never counts as first:
        // it gets no sync and no second shown().
        boolean first = openedAt == 0L;
        if (first) {
            openedAt = Util.m_137550_();
            PhoneClient.requestSync();
            if (PhoneClient.call.active()) {
                // The home page goes beneath, so backing out of the call page lands on home.
                stack.push(page);
                page = new CallPage(this);
            }
        }
        mount();
        // Later layouts remount the same page without showing it again.
        if (first) page.shown();
    }

    /** Re-lays out the live screen in place, keeping the current page. */
    public void refresh() {
        this.f_96547_ = Ui.font();
        mount();
    }

    /** Marks the screen as parked, so removing it doesn't hide the page. */
    public void park() {
        parked = true;
    }

    /** Re-arms the screen and plays the open animation again. */
    public void unpark() {
        parked = false;
        // A fresh openedAt replays the lift-in, and clearing closingAt cancels any pending close.
        openedAt = Util.m_137550_();
        closingAt = 0;
    }

    /** Drops the parked state and hides the current page. */
    public void abandon() {
        parked = false;
        page.hidden();
    }

    /** Discards the widget tree and mounts the current page's, in its frame. */
    private void mount() {
        // The old page's widgets and focus go first, so init registers a clean set.
        this.m_169413_();
        this.m_7522_(null);
        // The frame leaves out both chrome strips; e.g. sh 280 gives a page 257 high.
        page.layout(sx, sy + STATUS, sw, sh - STATUS - HOME);
        page.init();
    }

    /** The page currently on screen. */
    public Page page() {
        return page;
    }

    public void push(Page next) {
        page.hidden();
        stack.push(page);
        page = next;
        slide(1);
    }

    /** Swaps without pushing history — for pages that replace themselves. */
    public void replace(Page next) {
        // The replaced page is dropped, so back returns to the page beneath it.
        page.hidden();
        page = next;
        slide(1);
    }

    /**
     * Replaces a group page that is creating a conversation with the chat just
     * opened, dropping a compose page beneath it.
     */
    public void opened(String convId) {
        if (page instanceof GroupPage group && group.creating()) {
            page.hidden();
            // The compose page is dropped so that back from the new chat skips it.
            if (stack.peek() instanceof ComposePage) stack.pop();
            page = new ChatPage(this, convId);
            slide(1);
        }
    }

    /**
     * No slide and pageAt is left alone, so there is no animation and input isn't held.
     */
    public void swap(Page next) {
        page.hidden();
        page = next;
        mount();
        page.shown();
    }

    public void back() {
        if (stack.isEmpty()) {
            // At the root, the home page may first leave its library; otherwise the phone closes.
            if (page instanceof HomePage home && home.leaveLibrary()) return;
            m_7379_();
            return;
        }
        page.hidden();
        page = stack.pop();
        slide(-1);
    }

    /** Steps back past {@code count} pages at once. */
    public void pop(int count) {
        if (stack.isEmpty()) {
            m_7379_();
            return;
        }
        page.hidden();
        // Pops count - 1 extra entries but always leaves one; count of 1 or less acts like back,
        // and an oversized count stops at the root.
        for (int i = 1; i < count && stack.size() > 1; i++) stack.pop();
        page = stack.pop();
        slide(-1);
    }

    /** Jumps straight to the home screen. */
    public void home() {
        if (stack.isEmpty()) {
            // Already at the root: only the library is left.
            if (page instanceof HomePage home) home.leaveLibrary();
            return;
        }
        page.hidden();
        while (stack.size() > 1) stack.pop();
        page = stack.pop();
        slide(-1);
    }

    private void slide(int dir) {
        this.slideDir = dir;
        // Restarting pageAt also blocks input until the slide settles.
        this.pageAt = Util.m_137550_();
        mount();
        page.shown();
    }

    /** Auto-presents the call page when a call comes in while it's off screen. */
    public void callChanged(Calls.State before) {
        Calls.State now = PhoneClient.call.state();
        // Fires only on the change into INCOMING, and not while a call page is already up.
        if (now == Calls.State.INCOMING && before != Calls.State.INCOMING
                && !(page instanceof CallPage)) {
            push(new CallPage(this));
        }
    }

    /** Shows a transient banner across the top of the screen. */
    public void notice(Component text) {
        this.notice = text;
        this.noticeAt = Util.m_137550_();
    }

    // ---- Drawing helpers pages use --------------------------------------------

    /** A phone-styled text field, registered with the screen and ready to type into. */
    EditBox field(int x, int y, int w, String value, int max) {
        EditBox box = new EditBox(f_96547_, x, y, w, 10, Component.m_237119_());
        box.m_94182_(false);
        box.m_94199_(max);
        box.m_94144_(value);
        box.m_94202_(skin.text() & 0xFFFFFF);
        m_142416_(box);
        return box;
    }

    /** Registers a widget with the screen and returns it. */
    <T extends GuiEventListener & Renderable & NarratableEntry> T widget(T widget) {
        return this.m_142416_(widget);
    }

    /** Focuses a registered widget, so it receives keys and reads as active. */
    void focus(GuiEventListener widget) {
        this.m_7522_(widget);
    }

    /** True while a text field on this screen is taking keys. */
    boolean typing() {
        GuiEventListener focused = this.m_7222_();
        return (focused instanceof EditBox || focused instanceof MultiLineEditBox) && focused.m_93696_();
    }

    /** Hands the first supported image dropped on the window to a page that takes drops. */
    @Override
    public void m_7400_(java.util.List<java.nio.file.Path> paths) {
        // Drops are ignored mid-animation or on pages without Drops; only the first supported path
        // is handed over.
        if (!(page instanceof Drops drops) || !interactive()) return;
        for (var path : paths) {
            if (Photos.supported(path)) {
                drops.dropped(path);
                return;
            }
        }
    }

    /** Interaction is live once the body has lifted in and the page settled. */
    private boolean interactive() {
        long now = Util.m_137550_();
        // All three must hold: not closing, lift-in done, slide done.
        return closingAt == 0 && now - openedAt >= OPEN_MS && now - pageAt >= SLIDE_MS;
    }

    /**
     * Records a click target, cut to the current clip, and reports whether the
     * cursor is over it.
     */
    public boolean hit(int x0, int y0, int x1, int y1, Runnable action) {
        // Cutting to the clip makes a part-scrolled row tappable only where it is visible; an
        // empty result is never recorded.
        int[] c = clips.peek();
        if (c != null) {
            x0 = Math.max(x0, c[0]); y0 = Math.max(y0, c[1]);
            x1 = Math.min(x1, c[2]); y1 = Math.min(y1, c[3]);
        }
        if (x1 <= x0 || y1 <= y0) return false;
        hits.add(new Hit(x0, y0, x1, y1, action));
        return mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
    }

    /** The position of the last left click. */
    public double clickX() {
        return clickX;
    }

    public double clickY() {
        return clickY;
    }

    /** True when the cursor is over this rect, within the current clip. */
    public boolean hover(int x0, int y0, int x1, int y1) {
        int[] c = clips.peek();
        // Outside the current clip nothing counts as hovered.
        if (c != null && (mouseX < c[0] || mouseX >= c[2] || mouseY < c[1] || mouseY >= c[3])) {
            return false;
        }
        return mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
    }

    /**
     * Clips drawing to a rect until {@link #unclip}, so scrolled content can't
     * paint past a viewport edge. Clips nest to their intersection.
     */
    public void clip(GuiGraphics g, int x0, int y0, int x1, int y1) {
        int[] top = clips.peek();
        // The intersection may come out empty, with x1 < x0 or y1 < y0.
        int[] rect = top == null
                ? new int[] {x0, y0, x1, y1}
                : new int[] {Math.max(x0, top[0]), Math.max(y0, top[1]), Math.min(x1, top[2]), Math.min(y1, top[3])};
        clips.push(rect);
        // The shift is added to match the pose translation; Math.max turns an empty intersection
        // into a zero-size rect instead of a reversed one.
        g.m_280588_(rect[0] + shiftX, rect[1] + shiftY, Math.max(rect[0], rect[2]) + shiftX, Math.max(rect[1], rect[3]) + shiftY);
    }

    public void unclip(GuiGraphics g) {
        // Every clip must be paired with one unclip.
        clips.pop();
        g.m_280618_();
    }

    // ---- Rendering ------------------------------------------------------------

    /** Cubic ease-out: fast start, gentle settle. */
    private static float ease(float t) {
        float u = 1f - t;
        // E.g. ease(0.5) = 1 - 0.125 = 0.875.
        return 1f - u * u * u;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        long now = Util.m_137550_();
        // Once the close has run its full time, nothing is drawn.
        if (closingAt > 0 && now - closingAt >= CLOSE_MS) {
            if (f_96541_ != null) f_96541_.m_91152_(null);
            return;
        }

        // The open eases in; the close fades the body out on a quadratic curve.
        float open = ease(Mth.m_14036_((now - openedAt) / (float) OPEN_MS, 0f, 1f));
        float close = closingAt > 0 ? Mth.m_14036_((now - closingAt) / (float) CLOSE_MS, 0f, 1f) : 0f;
        // E.g. fully open with close at 0.5 gives 1 - 0.25 = 0.75.
        float shown = open * (1f - close * close);
        // At shown 0 the body's top sits 8 px below the window's bottom edge, since py + lift =
        // height + 8.
        int lift = Math.round((1f - shown) * (this.f_96544_ - py + 8));
        boolean active = interactive();

        // Dimmed backdrop, darkening as the phone rises.
        mouseX = active ? mx : -1;
        mouseY = active ? my : -1;
        g.m_280024_(0, this.f_96544_ / 3, this.f_96543_, this.f_96544_, 0, Ui.alpha(0x99000000, shown));

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, lift, 0);
        // The shifts are tracked so that clip rects follow the translation.
        shiftY = lift;
        shiftX = 0;
        hits.clear();

        // Body and the clipped screen content.
        skin.body(g, px, py, pw, ph, now);
        clip(g, sx, sy, sx + sw, sy + sh);
        // paint is drawn before the slide shift, so it doesn't move with the page.
        page.paint(g, sx, sy, sw, sh);
        float t = Mth.m_14036_((now - pageAt) / (float) SLIDE_MS, 0f, 1f);
        // At t=0 a forward move starts 22 px to the right and a back move 22 px to the left,
        // easing to 0.
        int offset = Math.round((1f - ease(t)) * 22f * slideDir);
        shiftX = offset;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(offset, 0, 0);
        page.render(g, mouseX, mouseY, partialTick);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280168_().m_85849_();
        // Reset before unclip so the chrome above doesn't slide.
        shiftX = 0;
        unclip(g);

        // In-phone chrome on top, then the display cutout over it all.
        statusBar(g, now);
        homeBar(g);
        noticeBar(g, now);
        skin.mask(g, sx, sy, sw, sh);

        g.m_280168_().m_85849_();
        shiftY = 0;
        // A copy, because hits is cleared when the next frame starts.
        live = new ArrayList<>(hits);
    }

    /** The slim in-phone status strip, drawn over the content. */
    private void statusBar(GuiGraphics g, long now) {
        String time = Ui.clock(System.currentTimeMillis());
        Calls.State state = PhoneClient.call.state();
        int[] pill = null;
        boolean hot = false;
        if ((state == Calls.State.LIVE || state == Calls.State.OUTGOING) && !(page instanceof CallPage)) {
            pill = skin.pillRect(sx, sy, time);
            // The call pill is a target only during a live or outgoing call away from the call
            // page.
            hot = hit(pill[0], pill[1], pill[2], pill[3], () -> push(new CallPage(this)));
        }
        skin.statusBar(g, sx, sy, sw, time, pill, hot, page.dark(), now);
    }

    /** The home indicator — a tappable bar that returns to the home screen. */
    private void homeBar(GuiGraphics g) {
        int cx = sx + sw / 2;
        int y = sy + sh - HOME;
        // Tappable only when there is somewhere to go home from.
        boolean away = !stack.isEmpty() || (page instanceof HomePage home && home.inLibrary());
        boolean hot = away && hit(cx - 26, y, cx + 26, sy + sh, this::home);
        skin.homeIndicator(g, cx, y, hot, page.dark());
    }

    private void noticeBar(GuiGraphics g, long now) {
        if (notice == null) return;
        // The banner lasts 1800 ms.
        if (now - noticeAt > 1800) {
            notice = null;
            return;
        }
        // Text width plus 14, capped at sw - 12.
        int w = Math.min(sw - 12, f_96547_.m_92852_(notice) + 14);
        int x = sx + (sw - w) / 2;
        int y = sy + STATUS + 3;
        skin.notice(g, x, y, x + w, y + 15, notice);
    }

    // ---- Input ----------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Clicks are swallowed while not interactive, so none falls through.
        if (!interactive()) return true;
        if (super.m_6375_(mx, my, button)) return true;
        if (button != 0) return false;
        this.clickX = mx;
        this.clickY = my;
        // Newest first, so whatever was drawn on top wins.
        for (int i = live.size() - 1; i >= 0; i--) {
            Hit hit = live.get(i);
            if (hit.contains(mx, my)) {
                Tones.tap();
                hit.action().run();
                return true;
            }
        }
        // Tapping outside the body closes it.
        if (mx < px || mx >= px + pw || my < py || my >= py + ph) m_7379_();
        return true;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        return interactive() && page.scrolled(mx, my, delta);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (button == 0 && interactive() && page.dragged(mx, my, dx, dy)) return true;
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Not gated on interactive(), unlike press, drag and scroll.
        if (button == 0) page.released();
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Escape goes back a page (or closes from the home page) and never
        // reaches a text field.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape is consumed even mid-animation.
            if (interactive()) back();
            return true;
        }
        // The page sees keys before the widgets do.
        if (page.key(key, scan, mods)) return true;
        if (super.m_7933_(key, scan, mods)) return true;
        // The open key closes the phone again — but never out of a field.
        if (Keys.OPEN.m_90832_(key, scan) && !typing()) {
            m_7379_();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_5534_(char c, int mods) {
        if (super.m_5534_(c, mods)) return true;
        return page.typed(c);
    }

    @Override
    public void m_86600_() {
        for (Renderable r : this.f_169369_) {
            if (r instanceof EditBox box) box.m_94120_();
            else if (r instanceof MultiLineEditBox box) box.m_239213_();
        }
        page.tick();
        // Losing the phone starts the close.
        if (!PhoneClient.hasPhone()) m_7379_();
    }

    /** Start the close animation; the screen actually removes itself when it finishes. */
    @Override
    public void m_7379_() {
        // Repeated calls don't restart the close.
        if (closingAt == 0) closingAt = Util.m_137550_();
    }

    @Override
    public void m_7861_() {
        if (parked) return; // parked: the page stays as it is
        page.hidden();
        // An incoming call keeps ringing as a toast once the phone is gone.
        if (PhoneClient.call.state() == Calls.State.INCOMING) PhoneToast.ringing();
    }

    /** The game keeps running while the phone is open. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /** A tap target recorded while drawing, already cut to its clip. */
    private record Hit(int x0, int y0, int x1, int y1, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x0 && mx < x1 && my >= y0 && my < y1;
        }
    }
}
