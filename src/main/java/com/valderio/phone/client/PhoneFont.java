/*
 * Builds a text font for the phone from two TrueType faces read from resources, falling back to
 * the game's own font whenever the regular face failed to load or the config option is off.
 * reload() must run first to load the font bytes. get() then builds one glyph set per face at the
 * current window scale, and rebuilds them when that scale changes. It wraps the sets in Shaped,
 * which sends default-style text to the regular set, STRONG text to the semibold set and every
 * other font id to the game's lookup. Moved serves the face's glyphs plus shifted variants of Thai
 * marks, and Fallback borrows any glyph the face lacks from the game's default set.
 */
package com.valderio.phone.client;

import com.valderio.phone.IsaacPhone;
import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.SheetGlyphInfo;
import com.mojang.blaze3d.font.TrueTypeGlyphProvider;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.SpecialGlyphs;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The phone's own font: the bundled Thai TrueType faces in regular and semibold. Text is run through
 * {@link Thai#shape} and the Thai mark variants it produces are placed by {@link Moved}.
 */
public final class PhoneFont {
	/**
	 * get() does not map this id itself: default-style text reaches the regular set through
	 * Style's default font id, and this id only names that set.
	 */
	public static final ResourceLocation ID = IsaacPhone.id("phone");
	public static final ResourceLocation STRONG = IsaacPhone.id("phone_strong");

	private static final ResourceLocation REGULAR = IsaacPhone.id("font/plex-sans-thai-regular.ttf");
	private static final ResourceLocation SEMIBOLD = IsaacPhone.id("font/plex-sans-thai-semibold.ttf");

	/**
	 * The same pixel height feeds both the glyph provider and stbtt_ScaleForPixelHeight, so
	 * Moved's metric offsets match the rendered glyphs.
	 */
	private static final float SIZE = 13.5F;
	/** No extra vertical offset for the glyphs. */
	private static final float DROP = 0F;
	/** Extra advance and offset of bold glyphs. */
	private static final float BOLD = 0.5F;
	/**
	 * The raw bytes are kept between builds because each build copies them into fresh native
	 * memory; either is null when its file couldn't be read.
	 */
	private static @Nullable byte[] regular;
	private static @Nullable byte[] semibold;
	private static @Nullable FontSet set;
	private static @Nullable FontSet strong;
	/**
	 * The scale the sets were built at, reset to 0 by drop() so the next get() rebuilds.
	 */
	private static int built;
	private static @Nullable Font font;
	/**
	 * The game Font instance that the cached Shaped was built over; if the game swaps its Font,
	 * get() builds a new Shaped over the new lookup.
	 */
	private static @Nullable Font over;

	private PhoneFont() {}

	/** Whether the phone draws with its own font: the regular file loaded and the option on. */
	public static boolean active() {
		return regular != null && ClientConfig.MALI.get();
	}

	/** The phone's font, a {@link Shaped} over the game's font sets; the game's font when the phone's is off or couldn't be built. */
	public static Font get() {
		Font vanilla = Minecraft.m_91087_().f_91062_;
		if (regular == null || !ClientConfig.MALI.get()) return vanilla;
		// Rounded and clamped to at least 1 before use as the oversample, e.g. 2.5 becomes 3 and 0
		// becomes 1.
		int scale = (int)Math.max(1, Math.round(Minecraft.m_91087_().m_91268_().m_85449_()));
		if (set == null || built != scale) build(scale);
		// Copied to locals so the lambda captures effectively final values; drop() nulls font, so
		// a rebuild never leaves a Shaped pointing at closed sets.
		FontSet mine = set;
		FontSet bold = strong;
		if (mine == null) return vanilla;
		if (font == null || over != vanilla) {
			Function<ResourceLocation, FontSet> sets = sets(vanilla);
			// When the semibold face is missing, the STRONG id falls through to the game's lookup.
			font = new Shaped(id -> Style.f_131100_.equals(id) ? mine : STRONG.equals(id) && bold != null ? bold : sets.apply(id));
			over = vanilla;
		}
		return font;
	}

	private static Function<ResourceLocation, FontSet> sets(Font vanilla) {
		// Reads a private field of the game's Font by reflection; its value is used as the
		// id-to-FontSet lookup.
		return ObfuscationReflectionHelper.getPrivateValue(Font.class, vanilla, "f_92713_");
	}

	public static void reload(ResourceManager resources) {
		regular = read(resources, REGULAR);
		semibold = read(resources, SEMIBOLD);
		// Throws away the sets built from the old bytes so the next get() rebuilds from the new
		// ones.
		drop();
	}

	private static @Nullable byte[] read(ResourceManager resources, ResourceLocation file) {
		try (InputStream in = resources.m_215595_(file)) {
			return in.readAllBytes();
		} catch (IOException e) {
			// Any IOException leaves the face null; for the regular face this makes active()
			// false.
			IsaacPhone.LOG.warn("Couldn't load {}, the phone will use the game's font", file, e);
			return null;
		}
	}

	private static void drop() {
		FontSet oldSet = set;
		FontSet oldStrong = strong;
		// The fields are cleared before the old sets are closed, so nothing reachable through them
		// refers to a closed set.
		set = null;
		strong = null;
		font = null;
		built = 0;
		if (oldSet != null) oldSet.close();
		if (oldStrong != null) oldStrong.close();
	}

	private static void build(int scale) {
		drop();
		built = scale;
		// built still records the scale here; get() returns early while regular is null, so it
		// never retries the build.
		if (regular == null) return;
		set = make(regular, ID, scale);
		if (semibold != null) strong = make(semibold, STRONG, scale);
	}

	private static @Nullable FontSet make(byte[] bytes, ResourceLocation id, int scale) {
		List<GlyphProvider> providers = new ArrayList<>();
		try {
			// Moved is added first, so the face's own glyphs take precedence and Fallback only
			// fills the gaps.
			providers.add(new Moved(bytes, scale));
			providers.add(new Fallback());
			FontSet fresh = new FontSet(Minecraft.m_91087_().m_91097_(), id);
			fresh.m_95071_(providers);
			return fresh;
		} catch (IOException | RuntimeException e) {
			IsaacPhone.LOG.warn("Couldn't build the phone font, the phone will use the game's font", e);
			// Closes any provider already created; a Moved that fails in its constructor has freed
			// its own native memory before throwing.
			for (GlyphProvider p : providers) p.close();
			return null;
		}
	}

	/**
	 * The font's own TrueType glyphs, plus variants of the Thai marks: code point {@code 0xF0000 + kind * 256 + n}
	 * is the mark {@code 0xE00 + n} in placement {@code kind}, shifted sideways and vertically.
	 */
	private static final class Moved implements GlyphProvider {
		/**
		 * Kind 0 is the plain mark and kinds 1 to 6 are placements, so the variant range spans
		 * KINDS * 256 code points.
		 */
		private static final int KINDS = 7;

		/**
		 * These distances are in font units and are multiplied by scale before use.
		 */
		private static final int CLEAR = 180;
		private static final int HIGH = 185;
		private static final int LIFT = 210;
		private static final int LOW = 150;

		private final STBTTFontinfo info;
		private final GlyphProvider face;
		private final float scale;
		private final IntSet served = new IntOpenHashSet();

		private Moved(byte[] bytes, int oversample) throws IOException {
			ByteBuffer buffer = MemoryUtil.memAlloc(bytes.length);
			buffer.put(bytes).flip();
			info = STBTTFontinfo.malloc();
			if (!STBTruetype.stbtt_InitFont(info, buffer)) {
				info.free();
				MemoryUtil.memFree(buffer);
				throw new IOException("the phone font isn't a TrueType font");
			}
			// close() closes this provider, which holds both the native buffer and info.
			face = new TrueTypeGlyphProvider(buffer, info, SIZE, oversample, 0F, 0F, "");
			scale = STBTruetype.stbtt_ScaleForPixelHeight(info, SIZE);
			served.addAll(face.m_6990_());
			// Variant code points are added to the served set only for the marks that Thai.mark
			// accepts, in kinds 1 to 6.
			for (int mark = 0xE31; mark <= 0xE4E; mark++) if (Thai.mark(mark)) for (int kind = 1; kind < KINDS; kind++) served.add(Thai.variant(kind, mark));
		}

		@Override
		public @Nullable GlyphInfo m_214022_(int c) {
			int kind = 0;
			// For example, Thai.PUA + 2 * 256 + 0x49 decodes to kind 2 and base code point 0xE49.
			if (c >= Thai.PUA && c < Thai.PUA + KINDS * 256) {
				kind = (c - Thai.PUA) / 256;
				c = 0xE00 + (c - Thai.PUA) % 256;
			}
			GlyphInfo glyph = face.m_214022_(c);
			if (glyph == null) return null;
			float dx = 0F;
			float advance;
			try (MemoryStack stack = MemoryStack.stackPush()) {
				IntBuffer width = stack.mallocInt(1);
				IntBuffer left = stack.mallocInt(1);
				STBTruetype.stbtt_GetCodepointHMetrics(info, c, width, left);
				advance = width.get(0) * scale;
				// The advance comes from the base glyph's horizontal metrics; dx cancels its left
				// side bearing.
				dx = -left.get(0) * scale;
				// These kinds sit to the left of the mark's own box.
				if (kind == 1 || kind == 3 || kind == 6) {
					IntBuffer x0 = stack.mallocInt(1);
					IntBuffer y0 = stack.mallocInt(1);
					IntBuffer x1 = stack.mallocInt(1);
					IntBuffer y1 = stack.mallocInt(1);
					STBTruetype.stbtt_GetCodepointBox(info, c, x0, y0, x1, y1);
					// A negative right edge counts as 0, so with x1 = 40 the glyph moves (40 +
					// 180) * scale further left.
					dx -= (Math.max(0, x1.get(0)) + CLEAR) * scale;
				}
			}
			int rise = switch (kind) {
				case 2, 3 -> HIGH;
				case 4 -> -LOW;
				case 5, 6 -> LIFT;
				default -> 0;
			};
			// Positive rise moves the glyph up because dy subtracts it; kind 4 uses a negative
			// rise, so it moves down.
			return new Offset(glyph, dx, DROP - rise * scale, advance);
		}

		@Override
		public IntSet m_6990_() {
			return served;
		}

		@Override
		public void close() {
			face.close();
		}
	}

	/** A glyph drawn shifted by {@code dx}, {@code dy}, with its own advance. */
	record Offset(GlyphInfo glyph, float dx, float dy, float advance) implements GlyphInfo {
		@Override
		public float m_7403_() {
			return advance;
		}

		@Override
		public float m_83827_(boolean bold) {
			// Only glyphs with a positive advance widen when bold, so zero-width marks stay
			// zero-width.
			return bold && advance > 0F ? advance + BOLD : advance;
		}

		@Override
		public float m_5619_() {
			return BOLD;
		}

		@Override
		public float m_5645_() {
			return glyph.m_5645_();
		}

		@Override
		public BakedGlyph m_213604_(Function<SheetGlyphInfo, BakedGlyph> stitch) {
			// The sheet info is wrapped so that its two offset getters add dx and dy; size,
			// upload, blur and scale pass through unchanged.
			return glyph.m_213604_(sheet -> stitch.apply(new SheetGlyphInfo() {
				@Override
				public int m_213962_() {
					return sheet.m_213962_();
				}

				@Override
				public int m_213961_() {
					return sheet.m_213961_();
				}

				@Override
				public void m_213958_(int x, int y) {
					sheet.m_213958_(x, y);
				}

				@Override
				public boolean m_213965_() {
					return sheet.m_213965_();
				}

				@Override
				public float m_213963_() {
					return sheet.m_213963_();
				}

				@Override
				public float m_213964_() {
					return sheet.m_213964_() + dx;
				}

				@Override
				public float m_213960_() {
					return sheet.m_213960_() + dy;
				}
			}));
		}
	}

	private static final class Fallback implements GlyphProvider {
		@Override
		public @Nullable GlyphInfo m_214022_(int c) {
			Font vanilla = Minecraft.m_91087_().f_91062_;
			// Asks the game's default font set on every lookup and returns MISSING as null, so the
			// FontSet treats the glyph as absent.
			GlyphInfo glyph = sets(vanilla).apply(Style.f_131100_).m_243128_(c, false);
			return glyph == SpecialGlyphs.MISSING ? null : glyph;
		}

		@Override
		public IntSet m_6990_() {
			// The supported set reports a single code point, although lookups answer for any code
			// point the default set has.
			return IntSets.singleton(0x4E00);
		}
	}

	/** Reroutes every text the phone hands vanilla through {@link Thai#shape}. */
	private static final class Shaped extends Font {
		private Shaped(Function<ResourceLocation, FontSet> fonts) {
			super(fonts, false);
		}

		@Override
		public int m_272078_(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light, boolean bidi) {
			// Text is shaped before the game lays it out, so the mark variants reach Moved.
			return super.m_272078_(Thai.shape(text), x, y, color, shadow, pose, buffers, mode, background, light, bidi);
		}

		@Override
		public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
			// The component is turned into its character sequence and passed to the overload
			// below, so it is shaped there exactly once.
			return m_272191_(text.m_7532_(), x, y, color, shadow, pose, buffers, mode, background, light);
		}

		@Override
		public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
			return super.m_272191_(Thai.shape(text), x, y, color, shadow, pose, buffers, mode, background, light);
		}
	}
}
