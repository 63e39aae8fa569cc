// Stand-in for Minecraft's ByteTag (not the real class): an immutable byte value.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
  private final byte value;

  private ByteTag(byte value) {
    this.value = value;
  }

  /** Stand-in extra: the tag holding v. */
  public static ByteTag of(byte v) {
    return new ByteTag(v);
  }

  public byte value() {
    return value;
  }

  @Override
  public Number number() {
    return Byte.valueOf(value);
  }

  @Override
  public byte typeId() {
    return TAG_BYTE;
  }
}
