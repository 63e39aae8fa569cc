// Stand-in for Minecraft's InteractionResultHolder (not the real class): a result with a value.
package net.minecraft.world;

public class InteractionResultHolder<T> {
  private final InteractionResult result;
  private final T object;

  public InteractionResultHolder(InteractionResult result, T object) {
    this.result = result;
    this.object = object;
  }

  /** sidedSuccess. */
  public static <T> InteractionResultHolder<T> m_19092_(T value, boolean clientSide) {
    return new InteractionResultHolder<>(InteractionResult.m_19078_(clientSide), value);
  }

  /** Extra: the result. */
  public InteractionResult getResult() {
    return result;
  }

  /** Extra: the value. */
  public T getObject() {
    return object;
  }
}
