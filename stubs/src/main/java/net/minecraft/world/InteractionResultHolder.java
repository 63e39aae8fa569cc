// Stand-in for Minecraft's InteractionResultHolder (not the real class): a result with a value; nothing
// reads either, so neither is kept.
package net.minecraft.world;

public class InteractionResultHolder<T> {
  public InteractionResultHolder(InteractionResult result, T object) {}

  /** sidedSuccess. */
  public static <T> InteractionResultHolder<T> m_19092_(T value, boolean clientSide) {
    return new InteractionResultHolder<>(InteractionResult.m_19078_(clientSide), value);
  }
}
