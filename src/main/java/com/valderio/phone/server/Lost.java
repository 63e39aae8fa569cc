package com.valderio.phone.server;

import com.valderio.phone.item.ModItems;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.RingPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/** Finding a lost phone. Phones carry their owner's id, so the owner's phones can be found in other
 * players' inventories, as dropped items, in item frames, or in containers in loaded chunks around the
 * owner. The nearest one found is rung: players close by get a ring packet and the spot shows particles.
 *
 * Chunks the server has unloaded cannot be searched. */
public final class Lost {
    /**
     * Tag entry holding the owner's id on a phone stack.
     */
    private static final String OWNER = "PhoneOwner";
    private static final int EVERY = 20 * 3;
    /** Chunk radius around the owner searched for containers. */
    private static final int CHUNKS = 4;
    /** Distance within which players hear a ring. */
    private static final double RANGE = 16;

    /**
     * Holds at most one ring per owner, because ring removes the earlier one before adding.
     */
    private static final List<Ring> RINGS = new ArrayList<>();
    private static int clock;

    /** Where a phone was found, and the entity holding it, if any. */
    public record Spot(ServerLevel level, @Nullable Entity holder, BlockPos pos) {
        BlockPos where() {
            // A held phone follows its holder; a phone in a container keeps the stored position.
            return holder != null ? holder.m_20183_() : pos;
        }

        /** The level the phone is in now: a held phone goes with its holder to another level. */
        ServerLevel levelNow() {
            return holder != null && holder.m_9236_() instanceof ServerLevel l ? l : level;
        }

        /** Who is carrying it now — if anyone. */
        public @Nullable Entity holder() {
            return holder;
        }
    }

    private static final class Ring {
        final UUID owner;
        final Spot spot;
        /**
         * Ticks remaining; ring sets it to seconds * 20.
         */
        int left;
        /** Ticks until the next ring. */
        int next;

        Ring(UUID owner, Spot spot, int left) {
            this.owner = owner;
            this.spot = spot;
            this.left = left;
        }
    }

    public static @Nullable UUID owner(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Null when the stack has no tag or no owner entry.
        return tag != null && tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    private static boolean belongs(ItemStack stack, UUID owner) {
        // Needs both the phones tag and a matching owner id.
        return stack.m_204117_(ModItems.PHONES) && owner.equals(owner(stack));
    }

    /** Stamp this player as owner on every phone in their inventory that has no owner yet. */
    public static void tag(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            // Only ownerless phones are stamped; a phone already carrying an owner keeps it.
            if (stack.m_204117_(ModItems.PHONES) && owner(stack) == null) {
                stack.m_41784_().m_128362_(OWNER, player.m_20148_());
            }
        }
    }

    /** The nearest spot holding one of the owner's phones, leaving out the owner's own inventory. Spots in
     * other levels rank behind any in the owner's level. */
    public static @Nullable Spot find(MinecraftServer server, ServerPlayer owner) {
        UUID id = owner.m_20148_();
        List<Spot> found = new ArrayList<>();
        // Each other player counts once however many of the owner's phones they hold; the owner is
        // skipped.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p == owner) continue;
            Inventory inventory = p.m_150109_();
            for (int i = 0; i < inventory.m_6643_(); i++) {
                if (belongs(inventory.m_8020_(i), id)) {
                    found.add(new Spot(p.m_284548_(), p, p.m_20183_()));
                    break;
                }
            }
        }
        // Dropped items and item frames are searched in every level, not just the owner's.
        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (e instanceof ItemEntity item && belongs(item.m_32055_(), id)) {
                    found.add(new Spot(level, item, item.m_20183_()));
                } else if (e instanceof ItemFrame frame && belongs(frame.m_31822_(), id)) {
                    found.add(new Spot(level, frame, frame.m_20183_()));
                }
            }
        }
        // And containers: only block entities in loaded chunks around the owner.
        ServerLevel here = owner.m_284548_();
        ChunkPos center = owner.m_146902_();
        for (int dx = -CHUNKS; dx <= CHUNKS; dx++) {
            for (int dz = -CHUNKS; dz <= CHUNKS; dz++) {
                // Covers a 9 by 9 square, 81 chunks, around the owner's chunk in the owner's
                // level; a null chunk is skipped.
                LevelChunk chunk = here.m_7726_().m_7131_(center.f_45578_ + dx, center.f_45579_ + dz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.m_62954_().values()) {
                    // Only block entities that are containers are searched, with one spot per
                    // container.
                    if (!(be instanceof Container container)) continue;
                    for (int i = 0; i < container.m_6643_(); i++) {
                        if (belongs(container.m_8020_(i), id)) {
                            found.add(new Spot(here, null, be.m_58899_()));
                            break;
                        }
                    }
                }
            }
        }
        Spot best = null;
        double nearest = Double.MAX_VALUE;
        for (Spot s : found) {
            // Other levels score MAX_VALUE / 2, so any spot in the owner's level beats them. The
            // strict comparison keeps the first of equal spots, in the order players, entities,
            // containers.
            double d = s.level() == here ? s.where().m_123331_(owner.m_20183_()) : Double.MAX_VALUE / 2;
            if (best == null || d < nearest) {
                best = s;
                nearest = d;
            }
        }
        return best;
    }

    /** Start ringing the nearest of the owner's phones for the given seconds, replacing any ring they
     * already had. False if no phone was found. */
    public static boolean ring(MinecraftServer server, ServerPlayer owner, int seconds) {
        Spot spot = find(server, owner);
        if (spot == null) return false;
        // Replaces the owner's earlier ring, if any.
        RINGS.removeIf(r -> r.owner.equals(owner.m_20148_()));
        // Ten seconds gives 200 ticks.
        RINGS.add(new Ring(owner.m_20148_(), spot, seconds * 20));
        return true;
    }

    public static boolean ringing(UUID owner) {
        for (Ring r : RINGS) if (r.owner.equals(owner)) return true;
        return false;
    }

    public static void tick(MinecraftServer server) {
        // Every 40 ticks, ownerless phones carried by online players get stamped.
        if (++clock % 40 == 0) {
            // Stamp owners on any untagged phones the online players carry.
            for (ServerPlayer p : server.m_6846_().m_11314_()) tag(p);
        }
        Iterator<Ring> it = RINGS.iterator();
        while (it.hasNext()) {
            Ring r = it.next();
            ServerPlayer owner = server.m_6846_().m_11259_(r.owner);
            Entity holder = r.spot.holder();
            // The ring ends when its time runs out, the owner goes offline, lacksPhone returns
            // false for the owner, or the holder's m_213877_() check is true.
            if (--r.left <= 0 || owner == null || !PhoneService.lacksPhone(owner)
                    || holder != null && holder.m_213877_()) {
                it.remove();
                continue;
            }
            // next starts at 0, so the first ring comes on the first tick; after that, EVERY (60)
            // ticks are skipped, so a ring comes every 61 ticks.
            if (r.next-- > 0) continue;
            r.next = EVERY;
            BlockPos pos = r.spot.where();
            ServerLevel level = r.spot.levelNow();
            RingPacket packet = holder != null
                    ? new RingPacket(holder.m_19879_(), 0)
                    : new RingPacket(-1, 0, pos);
            // Only players in the phone's level are checked, against RANGE squared, which is 256.
            for (ServerPlayer p : level.m_6907_()) {
                // only players within RANGE hear it
                if (p.m_20238_(pos.m_252807_()) <= RANGE * RANGE) Net.toPlayer(p, packet);
            }
            // Particles rise higher above a holder that is not a dropped item.
            double up = holder instanceof ItemEntity ? 0.6 : 1.2;
            level.m_8767_(ParticleTypes.f_123758_, pos.m_123341_() + 0.5, pos.m_123342_() + up,
                    pos.m_123343_() + 0.5, 3, 0.25, 0.1, 0.25, 1);
        }
    }

    /**
     * Ends all rings without notifying anyone.
     */
    public static void reset() {
        RINGS.clear();
        clock = 0;
    }

    private Lost() {}
}
