// Stand-in for Minecraft's StringTag (not the real class): an immutable string value.
package net.minecraft.nbt;

import java.util.Objects;

public class StringTag implements Tag {
  private final String value;

  private StringTag(String value) {
    this.value = Objects.requireNonNull(value, "null string tag");
  }

  /** valueOf */
  public static StringTag m_129297_(String s) {
    return new StringTag(s);
  }

  @Override
  public String m_7916_() {
    return value;
  }

  @Override
  public byte typeId() {
    return TAG_STRING;
  }

  @Override
  public Tag copy() {
    return this;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof StringTag t && t.value.equals(value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return '"' + value + '"';
  }
}
