/*
 * Keeps the current world's map pins in memory and mirrors them into one JSON file, whose
 * top-level object maps each world key to an array of pin objects. Every public call goes through
 * list(), which compares the current world key with the one last loaded and reloads on a mismatch,
 * so callers see only the pins of the world they are in. Each edit rewrites the whole file from a
 * fresh read, so other worlds' entries survive.
 */
package com.valderio.phone.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Custom map pins, persisted per world in one shared file.
 *
 * <p>Single-player keys by the save's directory name; multiplayer keys by the server address.
 */
public final class SavedPins {

    public record Pin(String name, int x, int y, int z, String dimension) {}

    public static final int MAX = 32;
    public static final int NAME = 24;

    private static final Logger LOG = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final List<Pin> PINS = new ArrayList<>();
    /** Which world {@link #PINS} was loaded for, so a world change reloads instead of leaking. */
    private static String loaded = "";

    private SavedPins() {}

    /** The current world's pins; empty when there is no world to save for (main menu). */
    public static List<Pin> list() {
        String key = world();
        if (!key.equals(loaded)) load(key);
        return PINS;
    }

    public static boolean add(Pin pin) {
        List<Pin> all = list();
        // With no world, list() has loaded the empty key, and save() would write nothing, so
        // adding is refused rather than keeping a pin that is silently lost; the list is also
        // capped at MAX (32).
        if (all.size() >= MAX || loaded.isEmpty()) return false;
        all.add(pin);
        save();
        return true;
    }

    public static void remove(int index) {
        List<Pin> all = list();
        // An out-of-range index, such as a stale one from a screen, is ignored instead of
        // throwing.
        if (index < 0 || index >= all.size()) return;
        all.remove(index);
        save();
    }

    private static Path file() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("isaacphone").resolve("pins.json");
    }

    private static String world() {
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer local = mc.m_91092_();
        if (local != null) {
            Path root = local.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
            // A path with no file name gives the empty key, which disables saving and loading like
            // the main menu does.
            return root.getFileName() == null ? "" : "world:" + root.getFileName();
        }
        ServerData server = mc.m_91089_();
        // Lowercasing with the root locale makes the key ignore case, so the same server typed
        // with different capitals shares one list.
        return server == null ? "" : "server:" + server.f_105363_.toLowerCase(Locale.ROOT);
    }

    private static JsonObject read() {
        Path path = file();
        if (!Files.exists(path)) return new JsonObject();
        try {
            JsonElement root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            // A file whose top level isn't an object, or that fails to parse, reads as empty; the
            // next save() then replaces it entirely.
            return root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            LOG.warn("Could not read map pins", e);
            return new JsonObject();
        }
    }

    private static void load(String key) {
        PINS.clear();
        loaded = key;
        if (key.isEmpty()) return;
        JsonElement list = read().get(key);
        if (list == null || !list.isJsonArray()) return;
        for (JsonElement e : list.getAsJsonArray()) {
            // Entries past MAX are skipped, so a hand-edited file can't exceed the cap; over-long
            // names are cut, e.g. a 30-character name keeps its first 24.
            if (!e.isJsonObject() || PINS.size() >= MAX) continue;
            JsonObject o = e.getAsJsonObject();
            try {
                String name = o.get("name").getAsString();
                PINS.add(new Pin(name.length() > NAME ? name.substring(0, NAME) : name,
                        o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt(),
                        o.get("dim").getAsString()));
            } catch (RuntimeException malformed) {
                // A malformed entry is skipped rather than wiping the rest of the list.
            }
        }
    }

    private static void save() {
        if (loaded.isEmpty()) return;
        // Re-reading the file before writing keeps every other world's list, none of which is held
        // in memory.
        JsonObject root = read();
        JsonArray list = new JsonArray();
        for (Pin p : PINS) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.name());
            o.addProperty("x", p.x());
            o.addProperty("y", p.y());
            o.addProperty("z", p.z());
            o.addProperty("dim", p.dimension());
            list.add(o);
        }
        // An emptied list drops its key so the file doesn't collect empty arrays.
        if (list.isEmpty()) root.remove(loaded);
        else root.add(loaded, list);
        Path path = file();
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("Could not save map pins", e);
        }
    }

    /** Forget everything held in memory; the disk copy is untouched and reloads on {@link #list}. */
    public static void reset() {
        PINS.clear();
        loaded = "";
    }
}
