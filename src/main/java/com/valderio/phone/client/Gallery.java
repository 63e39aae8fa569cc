package com.valderio.phone.client;

import com.valderio.phone.IsaacPhone;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/**
 * The phone's own gallery: a folder you can open in any file manager.
 *
 * <p>Photos are named by the time they were saved, like photos elsewhere on your computer.</p>
 */
public final class Gallery {
    /** IMG_ plus the date and time, so names sort by time. */
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("'IMG_'yyyyMMdd_HHmmss", Locale.ROOT);

    /** The photos, newest first. Rescanning lists the folder, so the result is cached. */
    private static List<Path> cached;

    /** The folder itself. */
    public static Path dir() {
        // Photos live under isaacphone/photos in this folder.
        return Minecraft.m_91087_().f_91069_.toPath().resolve("isaacphone").resolve("photos");
    }

    /** Everything saved, newest first. */
    public static synchronized List<Path> list() {
        // The cached list is immutable and goes to callers as is. write, delete and forget drop
        // it.
        if (cached != null) return cached;
        var found = new ArrayList<Path>();
        Path root = dir();
        // A missing folder gives an empty list. A read error logs, and whatever was found stays
        // cached until the next forget.
        if (Files.isDirectory(root)) try (Stream<Path> walk = Files.list(root)) {
            walk.filter(Photos::supported).forEach(found::add);
        } catch (IOException e) {
            IsaacPhone.LOG.warn("Couldn't read the phone's photos", e);
        }
        // The timestamp IS the name format, so newest-first is a filename sort.
        found.sort(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed());
        return cached = List.copyOf(found);
    }

    /** Drop the index so the next [#list] rescans. */
    public static synchronized void forget() {
        cached = null;
    }

    /** Writes a picture into the folder as a JPEG, and returns where it landed. */
    public static Path save(BufferedImage image) throws IOException {
        return write(Photos.jpeg(image, 0.92f));
    }

    /** The same, with the bytes already in hand. A number is added when the name is taken. */
    public static synchronized Path write(byte[] bytes) throws IOException {
        Path root = dir();
        Files.createDirectories(root);
        String base = NAME.format(LocalDateTime.now());
        Path out = root.resolve(base + ".jpg");
        // Tries base.jpg, then base_1.jpg, base_2.jpg and so on. Saves within the same second get
        // different names here because the method is synchronized.
        for (int n = 1; Files.exists(out); n++) out = root.resolve(base + "_" + n + ".jpg");
        Files.write(out, bytes);
        forget();
        return out;
    }

    /** Deletes one photo. */
    public static boolean delete(Path photo) {
        try {
            boolean gone = Files.deleteIfExists(photo);
            // The index is dropped even when nothing was deleted.
            forget();
            return gone;
        } catch (IOException e) {
            IsaacPhone.LOG.warn("Couldn't delete {}", photo, e);
            return false;
        }
    }

    /** When a photo was taken, from the file's last-modified time; 0 when it can't be read. */
    public static long taken(Path photo) {
        try {
            return Files.getLastModifiedTime(photo).toMillis();
        } catch (IOException e) {
            // 0 makes an unreadable photo look like the oldest.
            return 0L;
        }
    }

    private Gallery() {
    }
}
