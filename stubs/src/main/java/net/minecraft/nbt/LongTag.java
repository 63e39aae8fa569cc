// Stand-in for Minecraft's LongTag (not the real class): an immutable long value.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
  private final long value;

  private LongTag(long value) {
    this.value = value;
  }

  /** Stand-in extra: the tag holding v. */
  public static LongTag of(long v) {
    return new LongTag(v);
  }

  public long value() {
    return value;
  }

  @Override
  public Number number() {
    return Long.valueOf(value);
  }

  @Override
  public byte typeId() {
    return TAG_LONG;
  }
}
