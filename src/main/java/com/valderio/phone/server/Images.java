package com.valderio.phone.server;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.AvatarAskPacket;
import com.valderio.phone.net.AvatarPacket;
import com.valderio.phone.net.ImagePacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.UploadPacket;
import com.valderio.phone.net.UploadedPacket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side images: user uploads (profile photos, message pictures, bird photos) and the
 * skin-derived in-app faces.
 */
public final class Images {
    /** Longest edge accepted for ordinary pictures. */
    public static final int PHOTO_SIDE = 256;
    /** Longest edge accepted for the wide purposes. */
    public static final int POST_SIDE = 1024;
    private static final long HOUR = 3_600_000L;
    /** An upload that stalls mid-way is dropped. */
    private static final long STALE = 60_000L;
    /** How long a message or group picture may stay stored without being used. */
    private static final long UNUSED = 15 * 60_000L;

    /** Least time between two accepted faces of one player. */
    private static final long FACE_GAP = 30_000L;

    /**
     * At most one unfinished upload per player; a new token replaces it.
     */
    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();
    /** Last face accepted, to refuse a second one inside {@link #FACE_GAP}. */
    private static final Map<UUID, Long> FACES = new HashMap<>();
    /** Times of finished uploads per player, for the hourly allowance. */
    private static final Map<UUID, Deque<Long>> RATE = new HashMap<>();
    /** Reply tokens per player: {tokens left, millis of last refill}. */
    private static final Map<UUID, long[]> ASKS = new HashMap<>();

    /**
     * Counts tick calls; cleanup runs on every 400th.
     */
    private static int clock;

    /** One image being received; replaced if an upload with another token starts. */
    private static final class Upload {
        final int token;
        final int purpose;
        final byte[][] parts;
        final long started = System.currentTimeMillis();
        int received;

        Upload(int token, int purpose, int parts) {
            this.token = token;
            this.purpose = purpose;
            this.parts = new byte[parts][];
        }
    }

    /** Whether the service accepts uploads at all. */
    public static boolean enabled() {
        return PhoneConfig.IMAGES.get();
    }

    /** One part of an upload. */
    public static void part(ServerPlayer player, UploadPacket msg) {
        UUID id = player.m_20148_();
        // Ceiling division into 30000-byte parts: with IMAGE_KB 512, (524288 + 29999) / 30000 = 18
        // parts.
        int maxParts = ((PhoneConfig.IMAGE_KB.get() * 1024) + UploadPacket.CHUNK - 1) / UploadPacket.CHUNK;
        // Only the purposes the service handles may pass.
        int purpose = msg.purpose();
        if (purpose != PhoneData.Image.PHOTO && purpose != PhoneData.Image.POST
                && purpose != PhoneData.Image.AVATAR && purpose != PhoneData.Image.CHAT) return;
        // The part index must lie in [0, parts).
        if (msg.parts() < 1 || msg.part() < 0 || msg.part() >= msg.parts()) return;

        Upload up = UPLOADS.get(id);
        // A different token discards whatever upload was in progress.
        if (up == null || up.token != msg.token()) {
            // Only the first part may start an upload.
            if (msg.part() != 0) return;
            if (!enabled()) {
                fail(player, msg.token(), "isaacphone.notice.images_off");
                return;
            }
            // Bird photos need a Bird account.
            if (purpose == PhoneData.Image.AVATAR
                    && PhoneData.get(player.f_8924_).accountOf(id) == null) {
                fail(player, msg.token(), "isaacphone.notice.bird_account");
                return;
            }
            if (msg.parts() > maxParts) {
                fail(player, msg.token(), "isaacphone.notice.image_big");
                return;
            }
            if (!Messaging.allowed(player)) {
                // A player not allowed to message gets only the failure reply, with no notice.
                Net.toPlayer(player, new UploadedPacket(msg.token(), 0));
                return;
            }
            if (limited(id)) {
                fail(player, msg.token(), "isaacphone.notice.image_slow");
                return;
            }
            // The part count set here is fixed for the rest of the upload.
            up = new Upload(msg.token(), msg.purpose(), msg.parts());
            UPLOADS.put(id, up);
        }
        // Parts disagreeing on the count, and repeated parts, are ignored, so received counts
        // distinct parts only.
        if (msg.parts() != up.parts.length || up.parts[msg.part()] != null) return;
        up.parts[msg.part()] = msg.data();
        if (++up.received < up.parts.length) return;

        // Removed before finishing so a failure leaves no upload behind.
        UPLOADS.remove(id);
        finish(player, up);
    }

    /** Checks and stores a complete upload. */
    private static void finish(ServerPlayer player, Upload up) {
        int total = 0;
        for (byte[] part : up.parts) total += part.length;
        // Part sizes come from the packets, so the real total is checked again against the size
        // allowance.
        if (total > PhoneConfig.IMAGE_KB.get() * 1024) {
            fail(player, up.token, "isaacphone.notice.image_big");
            return;
        }
        byte[] all = new byte[total];
        int at = 0;
        for (byte[] part : up.parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        // Purposes 1 and 4 are allowed the larger box.
        boolean wide = up.purpose == PhoneData.Image.POST
                || up.purpose == PhoneData.Image.CHAT;
        // Purposes 1 and 4 allow up to 1024 pixels per edge; purposes 0 and 2 allow 256.
        int limit = wide ? POST_SIDE : PHOTO_SIDE;
        if (!valid(all, limit)) {
            fail(player, up.token, "isaacphone.notice.image_bad");
            return;
        }
        PhoneData.Image image = store(player.f_8924_, player.m_20148_(), up.purpose, all);
        if (image == null) {
            fail(player, up.token, "isaacphone.notice.image_bad");
            return;
        }
        // Only stored uploads count toward the hourly allowance; refused ones do not.
        RATE.computeIfAbsent(player.m_20148_(), k -> new ArrayDeque<>()).addLast(System.currentTimeMillis());
        // Purpose 0 becomes the profile photo and 2 the Bird photo; the others only return the id.
        if (up.purpose == PhoneData.Image.PHOTO) setPhoto(player.f_8924_, player.m_20148_(), image.id);
        if (up.purpose == PhoneData.Image.AVATAR) Bird.setPhoto(player.f_8924_, player.m_20148_(), image.id);

        Net.toPlayer(player, new UploadedPacket(up.token, image.id));
    }

    /** Whether the bytes are a PNG or JPEG that decodes and whose edges fit {@code maxSide}. */
    public static boolean valid(byte[] bytes, int maxSide) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (in == null) return false;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return false;
            ImageReader reader = readers.next();
            try {
                String format = reader.getFormatName();
                if (!format.toLowerCase(Locale.ROOT).equals("jpeg")
                        && !format.toLowerCase(Locale.ROOT).equals("png")) return false;
                // Forward-only reading with metadata ignored.
                reader.setInput(in, true, true);
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                // Both edges must lie in [1, maxSide], inclusive.
                if (w < 1 || h < 1 || w > maxSide || h > maxSide) return false;
                // Decode the pixels to be sure they are readable.
                return reader.read(0) != null;
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            // Any read or decode error counts as invalid.
            return false;
        }
    }

    /** Writes an image to the world folder and records it for {@code owner}. */
    @Nullable
    public static PhoneData.Image store(MinecraftServer server, UUID owner, int purpose, byte[] bytes) {
        PhoneData data = PhoneData.get(server);
        // The record comes first because its id names the file; it is removed if the write fails,
        // so no record points at a missing file.
        PhoneData.Image image = data.addImage(owner, purpose);
        try {
            Path file = file(server, image.id);
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) {
            IsaacPhone.LOG.warn("Couldn't save a photo for {}", owner, e);
            data.removeImage(image.id);
            return null;
        }
        return image;
    }

    /** Sets a chosen photo, replacing (and deleting) the previous one. */
    public static void setPhoto(MinecraftServer server, UUID owner, int imageId) {
        PhoneData data = PhoneData.get(server);
        PhoneData.Image image = data.image(imageId);
        // Marking it used keeps tick from deleting it as unused.
        if (image != null) data.use(image);
        int previous = data.setPhoto(owner, imageId);
        // Re-choosing the current photo must not delete it.
        if (previous > 0 && previous != imageId) delete(server, previous);
        broadcast(server, owner);
    }

    public static void clearPhoto(MinecraftServer server, UUID owner) {
        PhoneData data = PhoneData.get(server);
        // 0 stands for no photo.
        int previous = data.setPhoto(owner, 0);
        if (previous > 0) delete(server, previous);
        broadcast(server, owner);
    }

    /** Stores a captured face for {@code player}, replacing the previous one, and announces it. */
    public static void face(ServerPlayer player, byte[] bytes) {
        UUID id = player.m_20148_();
        long now = System.currentTimeMillis();
        Long last = FACES.get(id);
        if (last != null && now - last < FACE_GAP) return;
        // Recorded before the shape check, so a rejected face also waits out the gap.
        FACES.put(id, now);
        if (bytes.length == 0 || !faceShaped(bytes)) return;
        MinecraftServer server = player.f_8924_;
        PhoneData data = PhoneData.get(server);
        int previous = data.faceOf(id);
        // Skip a face identical to the stored one.
        if (previous > 0) {
            try {
                if (Arrays.equals(Files.readAllBytes(file(server, previous)), bytes)) return;
            } catch (IOException ignored) {
                // An unreadable previous face must not stand in the way of a new one.
            }
        }
        PhoneData.Image image = store(server, id, PhoneData.Image.FACE, bytes);
        if (image == null) return;
        data.use(image);
        data.setFace(id, image.id);
        // The old face is deleted only after the new one is stored and set.
        if (previous > 0) delete(server, previous);
        broadcast(server, id);
    }

    public static void clearFace(MinecraftServer server, UUID owner) {
        PhoneData data = PhoneData.get(server);
        int previous = data.setFace(owner, 0);
        if (previous <= 0) return;
        delete(server, previous);
        broadcast(server, owner);
    }

    /** Whether the bytes are a PNG twice as wide as high, 8, 16 or 32 pixels high. */
    static boolean faceShaped(byte[] bytes) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (in == null) return false;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return false;
            ImageReader reader = readers.next();
            try {
                if (!reader.getFormatName().equalsIgnoreCase("png")) return false;
                reader.setInput(in, true, true);
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                // Accepted sizes are 16x8, 32x16 and 64x32.
                if (w != h * 2 || (h != 8 && h != 16 && h != 32)) return false;
                return reader.read(0) != null;
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static void broadcast(MinecraftServer server, UUID owner) {
        PhoneData data = PhoneData.get(server);
        AvatarPacket packet = new AvatarPacket(List.of(new AvatarPacket.Entry(
                owner, data.photoOf(owner), data.faceOf(owner))));
        // Every player on the server receives the update.
        for (ServerPlayer player : server.m_6846_().m_11314_()) Net.toPlayer(player, packet);
    }

    /** Removes an image from the table and disk. */
    public static void delete(MinecraftServer server, int id) {
        // Ids of 0 or below mean no image.
        if (id <= 0) return;
        PhoneData.get(server).removeImage(id);
        Clips.delete(file(server, id));
    }

    /** Answers a request for an image's bytes. */
    public static void send(ServerPlayer player, int id) {
        // Refuse before touching the disk.
        if (asking(player.m_20148_())) return;
        // Group images are only sent to members of their chat and to the uploader.
        PhoneData data = PhoneData.get(player.f_8924_);
        byte[] bytes = new byte[0];
        PhoneData.Image image = data.image(id);
        if (image != null && visible(player, data, image)) {
            try {
                bytes = Files.readAllBytes(file(player.f_8924_, id));
            } catch (IOException ignored) {
                // Answer empty.
            }
        }
        // 614400 is 600 * 1024 bytes; anything larger is answered empty.
        if (bytes.length > ImagePacket.LIMIT) bytes = new byte[0]; // cannot ship
        // Missing, hidden, unreadable and oversized images all get an empty answer.
        Net.toPlayer(player, new ImagePacket(id, bytes));
    }

    /**
     * Whether {@code player} may download {@code image}. A kind 4 image is limited to its owner and
     * the members of its chat; every other image is visible to anyone.
     */
    private static boolean visible(ServerPlayer player, PhoneData data, PhoneData.Image image) {
        if (image.kind != PhoneData.Image.CHAT || image.owner.equals(player.m_20148_())) return true;
        PhoneData.Chat chat = data.chatByKey(image.chat);
        return chat != null && chat.members.contains(player.m_20148_());
    }

    /** Photo and face ids for up to 64 of the given players. */
    public static void photos(ServerPlayer player, List<UUID> ids) {
        PhoneData data = PhoneData.get(player.f_8924_);
        List<AvatarPacket.Entry> out = new ArrayList<>();
        // Only the first 64 ids are answered.
        for (int i = 0; i < Math.min(ids.size(), AvatarAskPacket.MOST); i++) {
            UUID id = ids.get(i);
            out.add(new AvatarPacket.Entry(id, data.photoOf(id), data.faceOf(id)));
        }
        Net.toPlayer(player, new AvatarPacket(out));
    }

    /** Periodic cleanup of stalled uploads, old upload times and unused pictures. */
    public static void tick(MinecraftServer server) {
        if (++clock % 400 != 0) return;
        long now = System.currentTimeMillis();
        // Age runs from the first part, so an upload still in progress after 60 seconds is dropped
        // too.
        UPLOADS.values().removeIf(up -> now - up.started > STALE);
        // Drop upload times older than an hour, then empty lists.
        for (Deque<Long> times : RATE.values()) {
            while (!times.isEmpty() && now - times.peekFirst() > HOUR) times.removeFirst();
        }
        RATE.values().removeIf(Deque::isEmpty);
        // Delete message and group pictures that were stored but never used.
        PhoneData data = PhoneData.get(server);
        List<Integer> stale = new ArrayList<>();
        for (PhoneData.Image image : data.images()) {
            boolean loose = image.kind == PhoneData.Image.POST
                    || image.kind == PhoneData.Image.CHAT;
            // Only kinds 1 and 4 expire; unused ones older than 15 minutes are deleted.
            if (!image.used && loose && now - image.time > UNUSED) stale.add(image.id);
        }
        for (int id : stale) delete(server, id);
    }

    /** True if the player has used up the hourly upload allowance. */
    private static boolean limited(UUID player) {
        Deque<Long> times = RATE.get(player);
        if (times == null) return false;
        long now = System.currentTimeMillis();
        while (!times.isEmpty() && now - times.peekFirst() > HOUR) times.removeFirst();
        // Also trims entries older than an hour before counting.
        return times.size() >= PhoneConfig.UPLOADS.get();
    }

    /** Spends one reply token; true if the player has none left and the request is refused. */
    private static boolean asking(UUID player) {
        long now = System.currentTimeMillis();
        // A bucket holds up to 40 tokens and starts full.
        long[] bucket = ASKS.computeIfAbsent(player, k -> new long[] {40L, now});
        // One token per 150 ms elapsed, capped at 40.
        bucket[0] = Math.min(40L, bucket[0] + (now - bucket[1]) / 150L);
        // The leftover time carries over: after 400 ms, 2 tokens are added and the refill time
        // moves 300 ms, keeping 100 ms.
        bucket[1] = now - (now - bucket[1]) % 150L;
        if (bucket[0] <= 0) return true;
        bucket[0]--;
        return false;
    }

    private static void fail(ServerPlayer player, int token, String key) {
        PhoneService.notice(player, key);
        Net.toPlayer(player, new UploadedPacket(token, 0));
    }

    /** Where an image's bytes live. */
    public static Path file(MinecraftServer server, int id) {
        // Each image is stored as <id>.img under data/isaacphone_images.
        return server.m_129843_(LevelResource.f_78182_).resolve("data").resolve("isaacphone_images")
                .resolve(id + ".img");
    }

    /** Forgets a player's upload, request and face bookkeeping. */
    public static void forget(UUID player) {
        // Upload times are kept, so the hourly allowance survives a rejoin.
        UPLOADS.remove(player);
        ASKS.remove(player);
        FACES.remove(player);
    }

    /** Forgets all per-player upload state. Files and the table stay on disk. */
    public static void reset() {
        UPLOADS.clear();
        RATE.clear();
        ASKS.clear();
        FACES.clear();
    }

    private Images() {}
}
