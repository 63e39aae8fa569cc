package com.valderio.phone.client.ui;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.client.Photos;
import com.valderio.phone.client.Pictures;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Photo thumbnails loaded through {@link Photos#thumbnail} and registered as textures
 * on the client thread. A path is only requested once it is asked for; closing frees
 * every texture and discards what is still loading.
 */
final class Thumbs {
    /** Counter that keeps every registered texture name unique. */
    private static int seq;

    private final Map<Path, ResourceLocation> ready = new HashMap<>();
    /** The token of each requested path's load; a load whose token is no longer here is stale. */
    private final Map<Path, Object> loading = new HashMap<>();
    private boolean closed;

    /** The path's thumbnail, or null while it loads or if it failed. */
    @Nullable
    Pictures.Slot get(final Path path) {
        final ResourceLocation hit = this.ready.get(path);
        if (hit != null) {
            // Every thumbnail is reported as 96 by 96.
            return new Pictures.Slot(hit, 96, 96);
        }
        // A path stays in loading after a failed load, so it is not requested again until forget
        // or close.
        if (this.closed || this.loading.containsKey(path)) {
            return null;
        }
        final Object token = new Object();
        this.loading.put(path, token);
        // The result is handled on the client thread, where textures are registered and the maps
        // are touched.
        Photos.thumbnail(path).thenAccept(img -> Minecraft.m_91087_().execute(() -> {
            if (img == null) {
                return;
            }
            // If the thumbnails were closed, or the path forgotten, while this image loaded, the
            // image is freed instead of registered.
            if (this.closed || this.loading.get(path) != token) {
                img.close();
                return;
            }
            // Each load gets a new name, so a path reloaded after forget never reuses its old
            // texture name.
            final ResourceLocation id = IsaacPhone.id("thumb/" + seq++);
            Minecraft.m_91087_().m_91097_().m_118495_(id, new DynamicTexture(img));
            this.ready.put(path, id);
        }));
        return null;
    }

    /** Thumbnails are wanted again. */
    void open() {
        // Nothing is reloaded here; get requests paths again as they are asked for.
        this.closed = false;
    }

    /** Free the textures and refuse what is still loading. */
    void close() {
        this.closed = true;
        for (final ResourceLocation id : this.ready.values()) {
            Minecraft.m_91087_().m_91097_().m_118513_(id);
        }
        this.ready.clear();
        this.loading.clear();
    }

    /** Drops the path's thumbnail so it is loaded again on the next request. */
    void forget(final Path path) {
        final ResourceLocation dead = this.ready.remove(path);
        // Clearing loading lets the next get request the path again.
        this.loading.remove(path);
        if (dead != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(dead);
        }
    }
}
