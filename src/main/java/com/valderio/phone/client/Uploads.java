package com.valderio.phone.client;

import com.valderio.phone.net.Net;
import com.valderio.phone.net.UploadPacket;
import com.valderio.phone.net.UploadedPacket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * Client-side upload tracking: sends the data in chunks and calls back when
 * the server confirms the upload.
 */
public final class Uploads {
    private static final Map<Integer, IntConsumer> WAITING = new HashMap<>();
    private static int token;

    /** Upload {@code data} as {@code purpose}; {@code done} gets the image id (0 for empty data). */
    public static void send(byte[] data, int purpose, IntConsumer done) {
        // Empty data sends nothing and uses no token; the callback runs at once.
        if (data.length == 0) { done.accept(0); return; }
        int id = ++token;
        // The callback is registered before any chunk is sent, so a confirmation can always find
        // it.
        WAITING.put(id, done);
        // chunks of 30000 bytes
        int parts = (data.length + UploadPacket.CHUNK - 1) / UploadPacket.CHUNK;
        for (int i = 0; i < parts; i++) {
            int from = i * UploadPacket.CHUNK;
            Net.toServer(new UploadPacket(
                    id, i, parts, purpose, Arrays.copyOfRange(data, from, Math.min(data.length, from + UploadPacket.CHUNK))));
        }
    }

    /** The server confirmed an upload. */
    public static void done(UploadedPacket msg) {
        // remove makes each callback run at most once; unknown or repeated tokens are ignored.
        IntConsumer cb = WAITING.remove(msg.token());
        if (cb != null) cb.accept(msg.image());
    }

    /** Forget all pending uploads. */
    public static void reset() { WAITING.clear(); }

    private Uploads() {}
}
