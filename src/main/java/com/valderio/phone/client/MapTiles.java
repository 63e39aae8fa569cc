package com.valderio.phone.client;

import com.valderio.phone.IsaacPhone;
import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.lang.ref.WeakReference;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

/**
 * The map's chunk cache: each loaded chunk is baked once into map colours and heights, and the
 * tiles around the view are composed into one square texture.
 */
public final class MapTiles {

    public static final ResourceLocation ID = IsaacPhone.id("map");
    /** Side of the composed texture in texels. */
    public static final int TEX = 384;
    /** Colour of ground whose chunk has not been baked. */
    public static final int UNKNOWN = -14014684;
    private static final int VOID = -15462640;
    // Most tiles kept before the least recently used ones are dropped.
    private static final int KEEP = 3072;
    // Age in milliseconds after which a tile is baked again.
    private static final long STALE = 15000L;
    // Least time between two composes that only have new tiles to show.
    private static final long COMPOSE_MS = 250L;
    // No ceiling: columns are coloured from the surface down.
    private static final int NO_TOP = Integer.MIN_VALUE;

    private static final Long2ObjectLinkedOpenHashMap<Tile> TILES = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Weak, so the cache does not keep a level reachable after it is dropped.
     */
    private static WeakReference<ClientLevel> world = new WeakReference<>(null);
    @Nullable private static DynamicTexture texture;
    private static int originX;
    private static int originZ;
    private static int step = 1;
    private static boolean dirty = true;
    private static boolean moved = true;
    private static long composedAt;

    private record Tile(int[] colors, short[] heights, int top, long at) {}

    private MapTiles() {
    }

    /**
     * Call before every frame: drops the cache when the world changes, bakes up to {@code budget}
     * missing or stale chunks around the view and recomposes the texture when needed.
     */
    public static void prepare(ClientLevel level, double vx0, double vz0, double vx1, double vz1, int scaleStep,
            int budget, int playerY) {
        // Any other level instance clears all tiles, since keys hold only chunk positions.
        if (world.get() != level) {
            TILES.clear();
            world = new WeakReference<>(level);
            dirty = true;
            moved = true;
        }
        // Under a ceiling the map shows the floor just below the player instead of the roof.
        int top = level.m_6042_().f_63856_() ? playerY + 2 : NO_TOP;
        long now = Util.m_137550_();
        // Flooring before >> 4 keeps negative coordinates in the right chunk: -1 gives chunk -1.
        int c0x = (int) Math.floor(vx0) >> 4;
        int c0z = (int) Math.floor(vz0) >> 4;
        int c1x = (int) Math.floor(vx1) >> 4;
        int c1z = (int) Math.floor(vz1) >> 4;
        int mx = (c0x + c1x) / 2;
        int mz = (c0z + c1z) / 2;
        // One chunk past the view's half-size, matching the one-chunk margin allowed below.
        int reach = Math.max(Math.max(mx - c0x, c1x - mx), Math.max(mz - c0z, c1z - mz)) + 1;
        // Rings outward from the middle of the view, so the centre is baked first.
        for (int r = 0; r <= reach && budget > 0; r++) {
            for (int dz = -r; dz <= r && budget > 0; dz++) {
                for (int dx = -r; dx <= r && budget > 0; dx++) {
                    // Only the ring's border cells; inner cells were visited at a smaller r.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int cx = mx + dx;
                    int cz = mz + dz;
                    if (cx < c0x - 1 || cx > c1x + 1 || cz < c0z - 1 || cz > c1z + 1) continue;
                    long key = ChunkPos.m_45589_(cx, cz);
                    // Touching a tile moves it to the end, so removeFirst below drops the least
                    // recently seen ones.
                    Tile tile = TILES.getAndMoveToLast(key);
                    // A tile is also baked again when the ceiling has moved more than 6 blocks
                    // from the one it was baked under.
                    if (tile == null || now - tile.at() >= STALE
                            || top != NO_TOP && Math.abs(tile.top() - top) > 6) {
                        LevelChunk chunk = level.m_7726_().m_62227_(cx, cz, false);
                        if (chunk != null) {
                            TILES.putAndMoveToLast(key, bake(level, chunk, top, now));
                            dirty = true;
                            // Budget is spent only on chunks actually baked. Unloaded chunks cost
                            // nothing and are tried again next frame.
                            budget--;
                        }
                    }
                }
            }
        }
        while (TILES.size() > KEEP) {
            TILES.removeFirst();
        }

        // The texture covers TEX * step blocks a side: 384 at step 1, or 768 (48 chunks) at step
        // 2.
        int span = TEX * scaleStep;
        // A new origin is chosen only when the view leaves the composed area or the step changes.
        boolean inside = scaleStep == step && vx0 >= originX && vz0 >= originZ && vx1 < originX + span
                && vz1 < originZ + span;
        if (!inside) {
            step = scaleStep;
            // The origin snaps down to a chunk edge so compose can read whole tiles from originX
            // >> 4. Centre x 100 at step 1 gives 100 - 192 = -92, floored to -96.
            originX = Math.floorDiv((int) Math.floor((vx0 + vx1) / 2.0) - span / 2, 16) * 16;
            originZ = Math.floorDiv((int) Math.floor((vz0 + vz1) / 2.0) - span / 2, 16) * 16;
            moved = true;
        }
        // A move recomposes at once, while new tiles alone wait at least COMPOSE_MS.
        if (moved || dirty && now - composedAt >= COMPOSE_MS) {
            compose(now);
        }
    }

    public static void forget() {
        TILES.clear();
        world = new WeakReference<>(null);
        dirty = true;
        moved = true;
    }

    /** Texture coordinate of a world x, between 0 and 1 inside the composed area. */
    public static float u(double wx) {
        return (float) ((wx - originX) / ((double) TEX * step));
    }

    /** Texture coordinate of a world z, between 0 and 1 inside the composed area. */
    public static float v(double wz) {
        return (float) ((wz - originZ) / ((double) TEX * step));
    }

    /** The baked height of a column, or Integer.MIN_VALUE when its chunk is not cached. */
    public static int heightAt(int wx, int wz) {
        Tile tile = TILES.get(ChunkPos.m_45589_(wx >> 4, wz >> 4));
        // & 15 also gives the local column for negative coordinates.
        return tile == null ? Integer.MIN_VALUE : tile.heights()[(wz & 15) * 16 + (wx & 15)];
    }

    public static boolean known(int wx, int wz) {
        return TILES.containsKey(ChunkPos.m_45589_(wx >> 4, wz >> 4));
    }

    private static void compose(long now) {
        if (texture == null) {
            texture = new DynamicTexture(TEX, TEX, false);
            Minecraft.m_91087_().m_91097_().m_118495_(ID, texture);
        }
        NativeImage image = texture.m_117991_();
        if (image == null) return;
        // Texels per chunk at the current step, sampling every step-th column.
        int per = 16 / step;
        int chunks = TEX / per;
        int bx = originX >> 4;
        int bz = originZ >> 4;
        for (int j = 0; j < chunks; j++) {
            for (int i = 0; i < chunks; i++) {
                Tile tile = TILES.get(ChunkPos.m_45589_(bx + i, bz + j));
                for (int dz = 0; dz < per; dz++) {
                    for (int dx = 0; dx < per; dx++) {
                        int color = tile == null ? UNKNOWN : tile.colors()[dz * step * 16 + dx * step];
                        image.m_84988_(i * per + dx, j * per + dz, color);
                    }
                }
            }
        }
        texture.m_117985_();
        composedAt = now;
        dirty = false;
        moved = false;
    }

    private static Tile bake(ClientLevel level, LevelChunk chunk, int top, long now) {
        int[] colors = new int[256];
        short[] heights = new short[256];
        int[] out = new int[2];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        ChunkPos at = chunk.m_7697_();
        // The row just north of the chunk, so its first row is shaded like the rest.
        LevelChunk north = level.m_7726_().m_62227_(at.f_45578_, at.f_45579_ - 1, false);
        int[] above = new int[16];
        for (int lx = 0; lx < 16; lx++) {
            above[lx] = north == null ? Integer.MIN_VALUE
                    : column(level, north, at.m_45604_() + lx, at.m_45605_() - 1, top, pos, out);
        }
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int wx = at.m_45604_() + lx;
                int wz = at.m_45605_() + lz;
                int h = column(level, chunk, wx, wz, top, pos, out);
                int i = lz * 16 + lx;
                heights[i] = (short) h;
                int before = lz == 0 ? above[lx] : heights[i - 16];
                // A column with no known neighbour to the north is shaded as flat.
                if (before == Integer.MIN_VALUE) before = h;
                MapColor color = MapColor.m_284175_(out[0]);
                if (color == MapColor.f_283808_) {
                    colors[i] = VOID;
                    continue;
                }
                int odd = (lx + lz) & 1;
                MapColor.Brightness light;
                if (out[1] > 0) {
                    // Water: darker the deeper it is, checkered to break up flat areas.
                    double d = out[1] * 0.1 + odd * 0.2;
                    // Depth 1 is bright and 5 is normal. From 9 the checker decides, since d is
                    // then 0.9 (normal) or 1.1 (dark).
                    light = d < 0.5 ? MapColor.Brightness.HIGH
                            : d > 0.9 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                } else {
                    // Land: lit when higher than the column to the north, shaded when lower.
                    double d = (h - before) * 0.8 + (odd - 0.5) * 0.4;
                    // Flat ground stays normal. A one-block rise gives 0.6 or 1.0, so only odd
                    // cells light up.
                    light = d > 0.6 ? MapColor.Brightness.HIGH
                            : d < -0.6 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                }
                colors[i] = color == MapColor.f_283864_ ? water(light) : color.m_284280_(light);
            }
        }
        return new Tile(colors, heights, top, now);
    }

    private static int water(MapColor.Brightness light) {
        int m = light.f_283785_;
        // Each channel is scaled by m / 255, and the result is always opaque.
        return 0xff000000 | ((210 * m / 255) << 16) | ((124 * m / 255) << 8) | (64 * m / 255);
    }

    /**
     * Finds the block a column shows and returns its height; out[0] gets its map colour id and
     * out[1] the water depth, or 0 on land.
     */
    private static int column(ClientLevel level, LevelChunk chunk, int wx, int wz, int top,
            BlockPos.MutableBlockPos pos, int[] out) {
        int min = level.m_141937_();
        out[0] = MapColor.f_283808_.f_283805_;
        out[1] = 0;
        BlockState state = null;
        int y;
        if (top == NO_TOP) {
            y = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, wx & 15, wz & 15);
            // A column with nothing above the bottom keeps the empty colour, which bake draws as
            // VOID.
            if (y <= min) return min;
            for (; y > min; y--) {
                pos.m_122178_(wx, y, wz);
                state = chunk.m_8055_(pos);
                if (state.m_284242_(level, pos) != MapColor.f_283808_) break;
            }
        } else {
            // Walk down from the ceiling until a solid block follows an open one.
            boolean open = false;
            // Capped at one below m_151558_(), and the scan covers at most 72 blocks.
            y = Math.min(top, level.m_151558_() - 1);
            int stop = Math.max(min, y - 72);
            for (; y > stop; y--) {
                pos.m_122178_(wx, y, wz);
                BlockState s = chunk.m_8055_(pos);
                boolean empty = s.m_284242_(level, pos) == MapColor.f_283808_;
                if (empty) {
                    open = true;
                } else if (open) {
                    state = s;
                    break;
                }
            }
            if (state == null) {
                // No floor found: show the block at the ceiling height, as stone when it is empty.
                pos.m_122178_(wx, top, wz);
                state = chunk.m_8055_(pos);
                y = top;
                MapColor rock = state.m_284242_(level, pos);
                out[0] = rock == MapColor.f_283808_ ? MapColor.f_283927_.f_283805_ : rock.f_283805_;
                out[1] = 0;
                return y;
            }
        }
        if (state == null) return y;
        pos.m_122178_(wx, y, wz);
        out[0] = state.m_284242_(level, pos).f_283805_;
        if (!state.m_60819_().m_76178_()) {
            // Count the fluid below, at most 16 blocks.
            int depth = 0;
            int d = y - 1;
            for (; d > min && depth < 16; depth++, d--) {
                pos.m_122178_(wx, d, wz);
                if (chunk.m_8055_(pos).m_60819_().m_76178_()) break;
            }
            // The surface block counts too, so the depth runs from 1 to 17. The loop stops at the
            // first block that fails the surface block's fluid test, or at the world bottom.
            out[1] = depth + 1;
        }
        return y;
    }
}
