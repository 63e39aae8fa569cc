// Stand-in for Minecraft's NumericTag (not the real class): common base of the number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
  /** Stand-in extra: the value as a Number. */
  public abstract Number number();

  @Override
  public String m_7916_() {
    return number().toString();
  }

  @Override
  public Tag copy() {
    return this; // immutable
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NumericTag t && t.typeId() == typeId() && t.number().equals(number());
  }

  @Override
  public int hashCode() {
    return number().hashCode() * 31 + typeId();
  }

  @Override
  public String toString() {
    return m_7916_();
  }
}
