// Stand-in for Minecraft's InteractionResult (not the real class).
package net.minecraft.world;

public enum InteractionResult {
  SUCCESS,
  CONSUME,
  PASS,
  FAIL;

  /** sidedSuccess: SUCCESS on the client, CONSUME on the server. */
  public static InteractionResult m_19078_(boolean clientSide) {
    return clientSide ? SUCCESS : CONSUME;
  }
}
