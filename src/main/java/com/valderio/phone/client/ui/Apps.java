package com.valderio.phone.client.ui;

import com.valderio.phone.client.BirdClient;
import com.valderio.phone.client.Camera;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.client.skin.Skins;
import com.valderio.phone.net.AppsPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The apps shown on the phone: built-in ones, ones defined by the server and ones registered
 * by addons.
 */
public final class Apps {
    /**
     * Draws an app's icon in place of the default {@link PhoneSkin#homeApp} cell.
     */
    public interface Painter {
        /**
         * The painter receives the same cell geometry, label, badge and hover state the default
         * cell would use.
         */
        void paint(GuiGraphics g, PhoneSkin skin, float cx, int top, int cell,
                Component label, int badge, boolean hot);
    }

    /**
     * One app on the grid.
     *
     * @param badge  live count shown on the icon
     * @param shown  gate read each time the list is built
     * @param open   what tapping the app does
     * @param painter custom icon drawing; null keeps the default cell
     */
    public record App(String id, Supplier<Component> label, Glyph icon, int color,
                      IntSupplier badge, BooleanSupplier shown, Consumer<PhoneScreen> open,
                      Painter painter) {
        /**
         * Without a painter the app is drawn with the standard home cell.
         */
        public App(String id, Supplier<Component> label, Glyph icon, int color,
                   IntSupplier badge, BooleanSupplier shown, Consumer<PhoneScreen> open) {
            this(id, label, icon, color, badge, shown, open, null);
        }

        /** Custom painter if present, the standard cell otherwise. */
        public void paint(GuiGraphics g, PhoneSkin skin, float cx, int top, int cell,
                          Component label, int badge, boolean hot) {
            if (painter != null) painter.paint(g, skin, cx, top, cell, label, badge, hot);
            else skin.homeApp(g, cx, top, cell, color, icon, label, badge, hot);
        }
    }

    /**
     * Builds an app defined by the server; tapping it opens its page.
     */
    static App server(AppsPacket.Entry entry) {
        // The "server:" prefix keeps these ids apart from built-in and addon ids. Server apps
        // never show a badge and are always shown.
        Glyph icon = ServerIcons.glyph(entry.icon());
        int color = ServerIcons.color(entry.color());
        return new App("server:" + entry.id(), () -> Component.m_237113_(entry.name()),
                icon, color, () -> 0, () -> true,
                p -> p.push(new ServerAppPage(p, entry.id())));
    }

    /** Built-in apps in display order. */
    private static final List<App> BUILT_IN = List.of(
            new App("camera", () -> tr("isaacphone.app.camera"), Glyphs.CAMERA, 0xff555b71,
                    () -> 0, () -> true, p -> Camera.open(p, null),
                    (g, s, cx, top, cell, label, badge, hot) ->
                            s.cameraApp(g, cx, top, cell, label, badge, hot)),
            new App("photos", () -> tr("isaacphone.app.photos"), Glyphs.PHOTO, 0xff63a89c,
                    () -> 0, () -> true, p -> p.push(new PhotosPage(p)),
                    (g, s, cx, top, cell, label, badge, hot) ->
                            s.photosApp(g, cx, top, cell, label, badge, hot)),
            new App("bird", () -> tr("isaacphone.app.bird"), Glyphs.BIRD, 0xffc475a8,
                    () -> BirdClient.unseen, () -> PhoneClient.bird,
                    p -> p.push(BirdPage.open(p)),
                    (g, s, cx, top, cell, label, badge, hot) ->
                            s.homeApp(g, cx, top, cell, label, badge, hot)),
            new App("maps", () -> tr("isaacphone.app.maps"), Glyphs.MAP, 0xff4fa36c,
                    () -> 0, () -> true, p -> p.push(new MapPage(p))),
            new App("weather", () -> tr("isaacphone.app.weather"), Glyphs.SUN, 0xff4c8fd9,
                    () -> 0, () -> true, p -> p.push(new WeatherPage(p))),
            new App("clock", () -> tr("isaacphone.app.clock"), Glyphs.ALARM, 0xff3b3e52,
                    () -> 0, () -> true, p -> p.push(new ClockPage(p))),
            new App("games", () -> tr("isaacphone.app.games"), Glyphs.GAMEPAD, 0xffe0705a,
                    PhoneClient::gameInvites, () -> PhoneClient.games,
                    p -> p.push(new GamesPage(p))),
            new App("admin", () -> tr("isaacphone.app.admin"), Glyphs.SHIELD, 0xff8781d8,
                    () -> 0, () -> PhoneClient.admin, p -> p.push(new AdminPage(p)),
                    (g, s, cx, top, cell, label, badge, hot) ->
                            s.adminApp(g, cx, top, cell, label, badge, hot)));

    /**
     * Kept in registration order. Re-registering an id moves that app to the end.
     */
    private static final List<App> ADDED = new ArrayList<>();

    private static Component tr(String key) {
        return Skins.current().tr(key);
    }

    /** Adds an addon app, replacing any earlier one with the same id. */
    public static void register(App app) {
        // Removing first keeps at most one entry per id.
        ADDED.removeIf(a -> a.id().equals(app.id()));
        ADDED.add(app);
    }

    /** The apps in display order, filtered, built-in ahead of server- and addon-defined. */
    public static List<App> all() {
        List<App> out = new ArrayList<>();
        // The shown gates are read on every call, so apps gated by PhoneClient flags appear or
        // vanish as those flags change.
        for (var a : BUILT_IN) if (a.shown().getAsBoolean()) out.add(a);
        // Server apps are rebuilt from PhoneClient.serverApps on every call and are not gated.
        for (var entry : PhoneClient.serverApps) out.add(server(entry));
        for (var a : ADDED) if (a.shown().getAsBoolean()) out.add(a);
        return out;
    }

    /** The first four apps. */
    public static List<App> home() {
        var all = all();
        // A view of a fresh list. With fewer than four apps it holds them all, and with none it is
        // empty.
        return all.subList(0, Math.min(4, all.size()));
    }

    /**
     * Static members only; never instantiated.
     */
    private Apps() {}
}
