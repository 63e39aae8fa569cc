package com.valderio.phone.client;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.net.AvatarAskPacket;
import com.valderio.phone.net.AvatarPacket;
import com.valderio.phone.net.ImageAskPacket;
import com.valderio.phone.net.Net;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Pictures by id. Their bytes are asked from the server with an {@link ImageAskPacket}, kept in a
 * small cache, decoded off the main thread and uploaded as textures; a bounded LRU keeps the most
 * recent textures.
 *
 * <p>Also keeps the photo and face picture ids of contacts, asked for in batches.
 */
public final class Pictures {
	/** Most textures kept at once. */
	private static final int KEEP = 48;

	/**
	 * Texture location plus the decoded image's size in pixels.
	 */
	public record Slot(ResourceLocation location, int width, int height) {}

	/** Picture id to its texture, least recently used first. */
	private static final Map<Integer, Slot> SLOTS = new LinkedHashMap<>(16, .75F, true);
	/** Picture ids asked for (or decoded) that must not be asked again. */
	private static final Set<Integer> ASKED = new HashSet<>();

	/** Photo picture id per contact (0 = none). */
	private static final Map<UUID, Integer> PHOTOS = new HashMap<>();
	/** Face picture id per contact (0 = none). */
	private static final Map<UUID, Integer> FACES = new HashMap<>();
	/** Contacts whose photo and face are still to be asked for. */
	private static final Set<UUID> WANTED = new LinkedHashSet<>();
	/**
	 * When tick last sent an ask, used for its 250 ms spacing.
	 */
	private static long askedAt;

	/** Fetched bytes, the most recently used few. */
	private static final Map<Integer, byte[]> RAW = new LinkedHashMap<>(16, 0.75F, true);
	/** One {@link ImageAskPacket ask} per picture, however many want it. */
	private static final Map<Integer, List<Consumer<byte[]>>> WAITERS = new HashMap<>();

	/** Decoding runs here, off the main thread; the upload goes back to the main thread. */
	private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "isaacphone-pictures");
		thread.setDaemon(true);
		return thread;
	});

	private Pictures() {}

	/** The texture of picture {@code id}, or null while it isn't there; asks the server once. */
	public static @Nullable Slot image(int id) {
		// Ids of 0 or below stand for no picture and are never asked for.
		if (id <= 0) return null;
		Slot slot = SLOTS.get(id);
		if (slot != null) return slot;
		// ASKED.add is false for an id already asked, so each id costs one packet until it is
		// evicted or reset.
		if (ASKED.add(id)) Net.toServer(new ImageAskPacket(id));
		return null;
	}

	/** Takes a picture's bytes from the server: hands them to whoever waited for them, caches them and
	 * decodes them into a texture. Empty data means the server had no such picture. */
	public static void received(int id, byte[] data) {
		// Waiters are removed even for empty data. They are dropped without a call, and a later
		// bytes() asks again.
		List<Consumer<byte[]>> waiting = WAITERS.remove(id);
		// Empty data leaves the id in ASKED, so image() doesn't ask for it again until reset.
		if (data.length == 0) return;
		RAW.put(id, data);
		// Keeps the 12 most recently used; the access-ordered map iterates oldest first.
		for (var old = RAW.keySet().iterator(); RAW.size() > 12 && old.hasNext(); ) { old.next(); old.remove(); }
		if (waiting != null) for (Consumer<byte[]> then : waiting) then.accept(data);
		WORK.execute(() -> {
			NativeImage image = Photos.decode(data, 1024);
			// The upload runs on the main thread. An image that fails to decode gets no texture
			// and, since it is still in ASKED, isn't asked for again.
			if (image != null) Minecraft.m_91087_().execute(() -> keep(id, image));
		});
	}

	/** Uploads the image as the texture of picture {@code id}, dropping the oldest past {@link #KEEP}. */
	public static void keep(int id, NativeImage image) {
		ResourceLocation location = IsaacPhone.id("picture/" + id);
		DynamicTexture texture = new DynamicTexture(image);
		// Only images wider than 64 pixels are filtered smoothly.
		texture.m_117960_(image.m_84982_() > 64, false);
		Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
		SLOTS.put(id, new Slot(location, image.m_84982_(), image.m_85084_()));
		// Pictures arriving through bytes() reach here too, so the id is marked as asked here.
		ASKED.add(id);
		// The new entry is the most recent, so only older ones are evicted: the 49th picture frees
		// the least recently used. An evicted id leaves ASKED and can be asked for again.
		for (var oldest = SLOTS.entrySet().iterator(); SLOTS.size() > KEEP && oldest.hasNext(); ) {
			var old = oldest.next();
			Minecraft.m_91087_().m_91097_().m_118513_(old.getValue().location());
			ASKED.remove(old.getKey());
			oldest.remove();
		}
	}

	/** The raw bytes of a picture, from the cache or else asked from the server. */
	public static void bytes(int id, Consumer<byte[]> then) {
		byte[] known = RAW.get(id);
		if (known != null) { then.accept(known); return; }
		// Checked before the waiter is added, so only the first waiter for an id sends an ask.
		boolean asked = WAITERS.containsKey(id);
		WAITERS.computeIfAbsent(id, k -> new ArrayList<>()).add(then);
		if (!asked) Net.toServer(new ImageAskPacket(id));
	}

	// region registry

	/** The photo picture id of a contact ({@code 0} until it is known). Asks on the first miss. */
	public static int photo(@Nullable UUID id) {
		if (id == null) return 0;
		Integer known = PHOTOS.get(id);
		if (known != null) return known;
		// Returns 0 until the answer comes; tick sends the ask.
		WANTED.add(id);
		return 0;
	}

	public static int face(UUID id) {
		Integer known = FACES.get(id);
		if (known != null) return known;
		WANTED.add(id);
		return 0;
	}

	/** Stores the server's answer. */
	public static void photos(AvatarPacket msg) {
		for (AvatarPacket.Entry entry : msg.entries()) {
			PHOTOS.put(entry.id(), entry.photo());
			FACES.put(entry.id(), entry.face());
		}
	}

	/** Asks for the wanted contacts' photos and faces, at most 64 every 250 ms. */
	public static void tick() {
		// With 150 contacts wanted, asks go out as 64, 64 and 22, at least 250 ms apart; the rest
		// wait in WANTED.
		if (WANTED.isEmpty() || Util.m_137550_() - askedAt < 250) return;
		askedAt = Util.m_137550_();
		List<UUID> batch = new ArrayList<>();
		for (Iterator<UUID> it = WANTED.iterator(); it.hasNext() && batch.size() < AvatarAskPacket.MOST; ) {
			UUID id = it.next();
			it.remove();
			// Already answered.
			if (PHOTOS.containsKey(id) && FACES.containsKey(id)) continue;
			// Marked as asked so it isn't asked again before the answer comes.
			PHOTOS.putIfAbsent(id, 0);
			FACES.putIfAbsent(id, 0);
			batch.add(id);
		}
		if (!batch.isEmpty()) Net.toServer(new AvatarAskPacket(batch));
	}

	/** Frees every texture and forgets everything. */
	public static void reset() {
		// Textures are released before the maps are cleared, since their locations are known only
		// from SLOTS.
		for (Slot slot : SLOTS.values()) Minecraft.m_91087_().m_91097_().m_118513_(slot.location());
		SLOTS.clear();
		ASKED.clear();
		RAW.clear();
		WAITERS.clear();
		PHOTOS.clear();
		FACES.clear();
		WANTED.clear();
	}

	// endregion
}
