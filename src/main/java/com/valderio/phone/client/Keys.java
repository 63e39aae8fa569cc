package com.valderio.phone.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.settings.KeyConflictContext;

/** The one key binding that opens the phone. */
public final class Keys {

  /**
   * With the in-game conflict context, clashes are checked against other in-game bindings.
   */
  public static final KeyMapping OPEN = new KeyMapping("key.isaacphone.open",
    KeyConflictContext.IN_GAME,
    InputConstants.Type.KEYSYM, 265,
    "key.categories.isaacphone");

  /** Whether, while riding, another bound key mapping shares this shortcut's key. */
  public static boolean clashes(Player player) {
    // No clash is reported unless the player is riding.
    if (!player.m_20159_()) return false;
    for (KeyMapping key : Minecraft.m_91087_().f_91066_.f_92059_) {
      // Unbound mappings and this mapping itself are skipped, so only a real shared key counts.
      if (key != OPEN && !key.m_90862_() && key.m_90850_(OPEN)) return true;
    }
    return false;
  }

  private Keys() {}
}
