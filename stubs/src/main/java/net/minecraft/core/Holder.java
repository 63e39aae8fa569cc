// Stand-in for Minecraft's Holder (not the real class): a registry entry (value and, if named, its key).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import org.jetbrains.annotations.Nullable;

public interface Holder<T> {
  /** value */
  T m_203334_();

  /** unwrapKey: the entry's key, empty for unnamed values. */
  Optional<ResourceKey<T>> m_203543_();

  /** A named registry entry. */
  class Reference<T> implements Holder<T> {
    private final @Nullable ResourceKey<T> key;
    private final T value;

    /** Stand-in extra ctor: key may be null for an unnamed value. */
    public Reference(@Nullable ResourceKey<T> key, T value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public T m_203334_() {
      return value;
    }

    @Override
    public Optional<ResourceKey<T>> m_203543_() {
      return Optional.ofNullable(key);
    }

    @Override
    public String toString() {
      return "Reference{" + key + "=" + value + "}";
    }
  }
}
