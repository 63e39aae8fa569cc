// Stand-in for Minecraft's InventoryScreen (not the real class): only its entity drawing helper.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public class InventoryScreen {
  private InventoryScreen() {}

  /** renderEntityInInventory: no-op. */
  public static void m_280432_(GuiGraphics g, int x, int y, int scale, Quaternionf pose, @Nullable Quaternionf camera, LivingEntity e) {}
}
