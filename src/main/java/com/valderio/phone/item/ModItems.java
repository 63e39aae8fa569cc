/*
 * Holds the isaacphone item registry, the single phone item registered in it and an item tag that
 * groups phones. The class is never instantiated.
 */
package com.valderio.phone.item;

import com.valderio.phone.IsaacPhone;

import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {

    private ModItems() {}

    /**
     * Suppliers added to ITEMS only run when the registry fills, so PHONE cannot be read before
     * then.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "isaacphone");

    /** The phone item; it does not stack. */
    public static final RegistryObject<Item> PHONE = ITEMS.register("phone",
            () -> new PhoneItem(new Item.Properties().m_41487_(1)));

    /** Items treated as phones. */
    public static final TagKey<Item> PHONES = ItemTags.create(IsaacPhone.id("phones"));
}
