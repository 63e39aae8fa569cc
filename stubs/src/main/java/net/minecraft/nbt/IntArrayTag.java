// Stand-in for Minecraft's IntArrayTag (not the real class): an int array value (UUIDs are 4 ints).
package net.minecraft.nbt;

import java.util.Arrays;

public class IntArrayTag implements Tag {
  private final int[] value;

  /** Stand-in extra ctor: keeps a copy of the array. */
  public IntArrayTag(int[] value) {
    this.value = value.clone();
  }

  /** Stand-in extra: a copy of the values. */
  public int[] values() {
    return value.clone();
  }

  @Override
  public String m_7916_() {
    StringBuilder sb = new StringBuilder("[I;");
    for (int i = 0; i < value.length; i++) sb.append(i == 0 ? "" : ",").append(value[i]);
    return sb.append(']').toString();
  }

  @Override
  public byte typeId() {
    return TAG_INT_ARRAY;
  }

  @Override
  public Tag copy() {
    return new IntArrayTag(value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IntArrayTag t && Arrays.equals(t.value, value);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(value);
  }

  @Override
  public String toString() {
    return m_7916_();
  }
}
