// Stand-in for Minecraft's Items (not the real class): vanilla item constants, registered in
// standin.Host.ITEMS as "minecraft:item_<field>" (the real ids are not known to the stand-in).
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

import standin.Host;

/**
 * Registers each constant as a new Item in Host.ITEMS under "minecraft:item_" plus its field name,
 * and every one stacks to 64, unlike Minecraft, where some items stack lower.
 */
public class Items {
  public static final Item f_42104_ = reg("f_42104_");
  public static final Item f_42413_ = reg("f_42413_");
  public static final Item f_42415_ = reg("f_42415_");
  public static final Item f_42416_ = reg("f_42416_");
  public static final Item f_42417_ = reg("f_42417_");
  public static final Item f_42418_ = reg("f_42418_");
  public static final Item f_42419_ = reg("f_42419_");
  public static final Item f_42451_ = reg("f_42451_");
  public static final Item f_42534_ = reg("f_42534_");
  public static final Item f_42616_ = reg("f_42616_");
  public static final Item f_42686_ = reg("f_42686_");
  public static final Item f_151049_ = reg("f_151049_");
  public static final Item f_151050_ = reg("f_151050_");
  public static final Item f_151051_ = reg("f_151051_");
  public static final Item f_151052_ = reg("f_151052_");
  public static final Item f_151053_ = reg("f_151053_");

  private static Item reg(String field) {
    Item item = new Item(new Item.Properties());
    Host.ITEMS.put(new ResourceLocation("minecraft", "item_" + field), item);
    return item;
  }
}
