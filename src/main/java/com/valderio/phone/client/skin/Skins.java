package com.valderio.phone.client.skin;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.item.PhoneItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The registry of phone looks. Any mod can {@link #register(PhoneSkin)}
 * its own skin. Pairing lives in the item itself — a
 * {@link com.valderio.phone.item.PhoneItem} names the skin it renders with.
 */
public final class Skins {
    /**
     * A concurrent map, so registration and lookup need no extra locking. Registering the same id
     * again replaces the earlier skin, and a null id throws.
     */
    private static final Map<ResourceLocation, PhoneSkin> SKINS = new ConcurrentHashMap<>();

    /**
     * This must stay below SKINS. Static fields initialise in order, and register needs the map to
     * exist.
     */
    public static final PhoneSkin MODERN = register(new PhoneSkin(
            IsaacPhone.id("modern")));

    private Skins() {}

    @SuppressWarnings("UnusedReturnValue")
    public static PhoneSkin register(PhoneSkin skin) {
        SKINS.put(skin.id(), skin);
        return skin;
    }

    /** The named skin, the {@link #current()} one when {@code id} is
     *  null, or {@link #MODERN} when it is unknown. */
    public static PhoneSkin get(@Nullable ResourceLocation id) {
        if (id == null) return current();
        return SKINS.getOrDefault(id, MODERN);
    }

    /** The skin the stack's phone is paired with, or {@code null} if the
     *  stack is not a phone or names no skin. */
    @Nullable private static ResourceLocation of(ItemStack stack) {
        return stack.m_41720_() instanceof PhoneItem phone ? phone.skin() : null;
    }

    /**
     * The look of the first skinned phone the local player carries —
     * main hand first, then offhand, then the inventory — or
     * {@link #MODERN} if none is found.
     */
    public static PhoneSkin current() {
        Player player = Minecraft.m_91087_().f_91074_;
        // There is no local player outside a world, so fall back.
        if (player == null) return MODERN;

        ResourceLocation id = of(player.m_21205_());
        if (id == null) id = of(player.m_21206_());
        Inventory inv = player.m_150109_();
        // The id == null condition stops the scan at the first skinned stack.
        for (int i = 0; id == null && i < inv.m_6643_(); i++) {
            id = of(inv.m_8020_(i));
        }
        // A phone naming an unregistered skin also falls back to MODERN.
        return id == null ? MODERN : SKINS.getOrDefault(id, MODERN);
    }
}
