/*
 * Loads a TrueType file from the resource manager into native memory, sets it up with stb_truetype
 * and keeps its vertical metrics. The square and text entry points work in physical pixels (GUI
 * units times the rounded GUI scale) and pass a size key to draw. That method bakes each
 * codepoint/key pair once into a white texture whose alpha is glyph coverage, then draws it as a
 * tinted quad. reload must run before anything is drawn; until a load succeeds, info is null, the
 * metric methods return 0 and nothing is drawn.
 */
package com.valderio.phone.client;

import com.valderio.phone.IsaacPhone;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The drawn font: glyphs rasterized from a TrueType file with stb_truetype and baked into
 * textures, one per glyph and size.
 */
public final class Ink {

    public static final Ink ICONS = new Ink("icons", IsaacPhone.id("font/phone-icons.ttf"));
    public static final Ink CLOCK = new Ink("clock", IsaacPhone.id("font/space-grotesk-medium.ttf"));

    private final String name;
    private final ResourceLocation file;
    /**
     * Baked glyphs keyed by codepoint in the high 32 bits and a size key in the low 32 bits, so
     * one codepoint can have a texture per size.
     */
    private final Map<Long, Mark> marks = new HashMap<>();

    @Nullable private STBTTFontinfo info;
    /**
     * Kept alive next to info because stb's font info points into this buffer rather than copying
     * it.
     */
    @Nullable private ByteBuffer data;
    private int ascent;
    /**
     * Raw font units from the font's vertical metrics; in stb, descent is negative below the
     * baseline.
     */
    private int descent;

    // id == null means the glyph rasterized to nothing.
    private record Mark(@Nullable ResourceLocation id, int w, int h, int x, int y) {}

    private Ink(String name, ResourceLocation file) {
        this.name = name;
        this.file = file;
    }

    public static void reload(ResourceManager resources) {
        ICONS.load(resources);
        CLOCK.load(resources);
    }

    private void load(ResourceManager resources) {
        // Frees the previous load's textures and native memory first, so a reload does not leak
        // and a failed load leaves the font unusable instead of half-set.
        close();
        byte[] bytes;
        try (InputStream in = resources.m_215595_(file)) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            IsaacPhone.LOG.warn("Couldn't load {}, the phone will draw it the old way", file, e);
            return;
        }
        // stb reads from native memory, so the bytes are copied into a direct buffer.
        ByteBuffer buffer = MemoryUtil.memAlloc(bytes.length);
        buffer.put(bytes).flip();

        STBTTFontinfo font = STBTTFontinfo.malloc();
        if (!STBTruetype.stbtt_InitFont(font, buffer)) {
            font.free();
            MemoryUtil.memFree(buffer);
            IsaacPhone.LOG.warn("{} isn't a TrueType font", file);
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer ascent = stack.mallocInt(1);
            IntBuffer descent = stack.mallocInt(1);
            IntBuffer gap = stack.mallocInt(1);
            STBTruetype.stbtt_GetFontVMetrics(font, ascent, descent, gap);
            this.ascent = ascent.get(0);
            this.descent = descent.get(0);
        }
        // Both fields are set only after stbtt_InitFont succeeds, and close frees them together.
        info = font;
        data = buffer;
    }

    private void close() {
        for (Mark m : marks.values()) {
            // Textures were registered with the texture manager in bake and are released there by
            // id.
            if (m.id() != null) Minecraft.m_91087_().m_91097_().m_118513_(m.id());
        }
        marks.clear();
        if (info != null) info.free();
        if (data != null) MemoryUtil.memFree(data);
        info = null;
        data = null;
    }

    public boolean has(int c) {
        // Glyph index 0 is TrueType's missing-glyph slot, so 0 means the font lacks this
        // codepoint.
        return info != null && STBTruetype.stbtt_FindGlyphIndex(info, c) != 0;
    }

    /** Scale that maps the font's em square to the given pixel size. */
    public float em(float pixels) {
        return info == null ? 0f : STBTruetype.stbtt_ScaleForMappingEmToPixels(info, pixels);
    }

    public float advance(int c, float scale) {
        if (info == null) return 0f;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer advance = stack.mallocInt(1);
            IntBuffer left = stack.mallocInt(1);
            STBTruetype.stbtt_GetCodepointHMetrics(info, c, advance, left);
            return advance.get(0) * scale;
        }
    }

    /** Height of the glyph's box in raw font units. */
    public int height(int c) {
        if (info == null) return 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer x0 = stack.mallocInt(1);
            IntBuffer y0 = stack.mallocInt(1);
            IntBuffer x1 = stack.mallocInt(1);
            IntBuffer y1 = stack.mallocInt(1);
            STBTruetype.stbtt_GetCodepointBox(info, c, x0, y0, x1, y1);
            return y1.get(0) - y0.get(0);
        }
    }

    /** One glyph centred in a square of the current pose. */
    public void square(GuiGraphics g, int c, float x, float y, float size, int color) {
        if (info == null) return;
        int guiScale = scale();
        // Example: size 16 at GUI scale 2 gives px 32, and the key passed on is 32.
        float px = size * guiScale;
        float scale = em(px);
        float box = (ascent - descent) * scale;
        // Centres the ascent-to-descent box inside the px-tall square, then drops by the scaled
        // ascent to reach the baseline.
        float baseline = y * guiScale + (px - box) / 2f + ascent * scale;
        // Centres the glyph's advance width horizontally in the square.
        float left = x * guiScale + (px - advance(c, scale)) / 2f;
        draw(g, c, Math.round(px), scale, left, baseline, color);
    }

    /** One glyph on a baseline of the current pose, at the given font scale. */
    public void text(GuiGraphics g, int c, float x, float baseline, float scale, int color) {
        int guiScale = scale();
        // Bit 30 keeps these keys apart from square's plain pixel sizes. The font scale is stored
        // as 16.16 fixed point, e.g. 0.01 at GUI scale 2 gives 1311 | 0x40000000.
        draw(g, c, 0x40000000 | Math.round(scale * guiScale * 65536f),
                scale * guiScale, x * guiScale, baseline * guiScale, color);
    }

    /** Shared by both entry points: bakes a glyph once per key and draws its texture as a quad. */
    private void draw(GuiGraphics g, int c, int key, float scale, float x, float baseline, int color) {
        // bake runs only the first time a key is seen, so scales that round to the same key share
        // one bitmap.
        Mark mark = marks.computeIfAbsent(((long) c << 32) | (key & 0xffffffffL),
                k -> bake(c, scale));
        if (mark.id() == null) return;

        int guiScale = scale();
        // Snapping to whole physical pixels keeps texels aligned with screen pixels; mark.x and
        // mark.y are stb's offsets from the origin to the bitmap's top-left.
        float x0 = Math.round(x) + mark.x();
        float y0 = Math.round(baseline) + mark.y();

        RenderSystem.setShaderTexture(0, mark.id());
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // color is ARGB with alpha in the top byte, so 0x80FF0000 draws half-transparent red.
        RenderSystem.setShaderColor(((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f,
                (color & 0xff) / 255f, (color >>> 24) / 255f);

        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The pose is in GUI units, so physical-pixel corners are divided back by the GUI scale.
        float left = x0 / guiScale;
        float top = y0 / guiScale;
        float right = (x0 + mark.w()) / guiScale;
        float bottom = (y0 + mark.h()) / guiScale;
        buffer.m_252986_(pose, left, top, 0f).m_7421_(0f, 0f).m_5752_();
        buffer.m_252986_(pose, left, bottom, 0f).m_7421_(0f, 1f).m_5752_();
        buffer.m_252986_(pose, right, bottom, 0f).m_7421_(1f, 1f).m_5752_();
        buffer.m_252986_(pose, right, top, 0f).m_7421_(1f, 0f).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        // Resets the tint so later draws sharing the shader state are not coloured.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    private Mark bake(int c, float scale) {
        // A Mark with no id is cached like any other, so draw skips the glyph without baking it
        // again.
        if (info == null) return new Mark(null, 0, 0, 0, 0);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            IntBuffer xo = stack.mallocInt(1);
            IntBuffer yo = stack.mallocInt(1);
            ByteBuffer bitmap = STBTruetype.stbtt_GetCodepointBitmap(info, scale, scale, c, w, h, xo, yo);
            if (bitmap == null || w.get(0) <= 0 || h.get(0) <= 0) {
                return new Mark(null, 0, 0, 0, 0);
            }
            int bw = w.get(0);
            int bh = h.get(0);
            NativeImage image = new NativeImage(NativeImage.Format.RGBA, bw, bh, false);
            for (int y = 0; y < bh; y++) {
                for (int x = 0; x < bw; x++) {
                    // Coverage becomes alpha over white so the shader colour sets the final hue;
                    // coverage 0x80 gives 0x80FFFFFF.
                    image.m_84988_(x, y, ((bitmap.get(y * bw + x) & 0xff) << 24) | 0xffffff);
                }
            }
            // The pixels are copied into the image, so stb's bitmap can be freed here.
            STBTruetype.stbtt_FreeBitmap(bitmap);
            // marks.size() grows with every new entry, so each bake in one load gets a distinct id
            // even for the same codepoint.
            ResourceLocation id = IsaacPhone.id("ink/" + name + "/" + c + "_" + marks.size());
            Minecraft.m_91087_().m_91097_().m_118495_(id, new DynamicTexture(image));
            return new Mark(id, bw, bh, xo.get(0), yo.get(0));
        }
    }

    private static int scale() {
        // The GUI scale is rounded to an integer and kept at least 1, so it can safely divide
        // positions in draw.
        return (int) Math.max(1, Math.round(Minecraft.m_91087_().m_91268_().m_85449_()));
    }
}
