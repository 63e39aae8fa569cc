// Stand-in for Minecraft's IntTag (not the real class): an immutable int value.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
  private final int value;

  private IntTag(int value) {
    this.value = value;
  }

  /** Stand-in extra: the tag holding v. */
  public static IntTag of(int v) {
    return new IntTag(v);
  }

  public int value() {
    return value;
  }

  @Override
  public Number number() {
    return Integer.valueOf(value);
  }

  @Override
  public byte typeId() {
    return TAG_INT;
  }
}
