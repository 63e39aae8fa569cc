package com.valderio.phone.server;

import com.valderio.phone.voice.Voice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * Plays saved voice clips back through {@link Voice}, and reads and writes
 * them on disk.
 */
public final class Clips {

    /** One captured frame: its offset in milliseconds and its audio data. */
    public record Frame(int at, byte[] data) {}

    /** Whoever is playing, so a second press can hang up on the first. */
    private static final Map<UUID, ScheduledFuture<?>> PLAYING = new ConcurrentHashMap<>();

    /** Playback runs on its own daemon thread, so it keeps time whatever the server tick is doing. */
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "isaacphone-playback");
                t.setDaemon(true);
                return t;
            });

    /** Replays {@code frames} to {@code player} at their recorded offsets, off the game thread. */
    public static void play(UUID player, List<Frame> frames) {
        // Only one clip per player. Starting a new one ends the old one first.
        stop(player);
        // self is empty until the task is scheduled; the finished task cancels itself through it.
        long start = System.nanoTime();
        // A one-slot array as a counter the task can change. Only the single timer thread touches
        // it.
        int[] next = { 0 };
        AtomicReference<ScheduledFuture<?>> self = new AtomicReference<>();
        ScheduledFuture<?> task = TIMER.scheduleAtFixedRate(() -> {
            long elapsed = (System.nanoTime() - start) / 1_000_000L;
            // Frames must be sorted by offset. Several overdue frames go out in one run to catch
            // up.
            while (next[0] < frames.size() && frames.get(next[0]).at() <= elapsed) {
                Voice.play(player, frames.get(next[0]).data(), next[0]);
                next[0]++;
            }
            if (next[0] >= frames.size()) {
                Voice.stop(player, next[0]);           // end the stream
                // Two-argument remove, so a newer clip's entry for the same player stays.
                PLAYING.remove(player, self.get());
                ScheduledFuture<?> done = self.get();
                // self can still be empty on the first run, since the delay is 0 and an empty clip
                // ends at once.
                if (done != null) done.cancel(false);
            }
        }, 0, 20, TimeUnit.MILLISECONDS);
        self.set(task);
        PLAYING.put(player, task);
    }

    /** Hangs up on a clip already in progress. */
    public static void stop(UUID player) {
        ScheduledFuture<?> old = PLAYING.remove(player);
        if (old == null) return;
        old.cancel(false);
        Voice.stop(player, 0);
    }

    /** Writes a recording to disk: the frame count, then each frame's offset, length and bytes. */
    public static void write(Path file, List<Frame> frames) throws IOException {
        // The folder is created as needed, and an existing file is overwritten.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file);
             DataOutputStream data = new DataOutputStream(out)) {
            data.writeInt(frames.size());
            for (Frame frame : frames) {
                data.writeInt(frame.at());
                // read() takes this as unsigned, so one frame holds at most 65535 bytes.
                data.writeShort(frame.data().length);
                data.write(frame.data());
            }
        }
    }

    public static List<Frame> read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file);
             DataInputStream data = new DataInputStream(in)) {
            // Same layout as write(): count, then offset, length and bytes for each frame.
            int count = data.readInt();
            List<Frame> frames = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                int at = data.readInt();
                byte[] bytes = new byte[data.readUnsignedShort()];
                data.readFully(bytes);
                frames.add(new Frame(at, bytes));
            }
            return frames;
        }
    }

    /** Best-effort delete — a clip left on disk is ugly, not wrong. */
    static void delete(Path file) {
        try { Files.deleteIfExists(file); } catch (IOException ignored) {}
    }

    /** Deletes whatever is on disk under {@code folder}, best-effort. */
    static void deleteAll(Path folder) {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> walk = Files.walk(folder)) {
            // Reverse order deletes files before the folders that hold them.
            for (Path path : walk.sorted(java.util.Comparator.reverseOrder()).toList())
                Files.deleteIfExists(path);
        } catch (IOException ignored) {}
    }

    public static void reset() {
        // A copy, because stop() removes entries while the loop runs.
        for (UUID player : new ArrayList<>(PLAYING.keySet())) stop(player);
    }

    private Clips() {}
}
