// Stand-in for Minecraft's NbtUtils (not the real class): UUID <-> 4-int array tag.
package net.minecraft.nbt;

import java.util.UUID;

public final class NbtUtils {
  private NbtUtils() {
  }

  /** createUUID: most significant bits first, each long split high int then low int. */
  public static IntArrayTag m_129226_(UUID id) {
    long hi = id.getMostSignificantBits();
    long lo = id.getLeastSignificantBits();
    return new IntArrayTag(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
  }

  /** loadUUID: from a 4-int array tag. */
  public static UUID m_129233_(Tag tag) {
    if (!(tag instanceof IntArrayTag a) || a.values().length != 4)
      throw new IllegalArgumentException("not a UUID tag: " + tag);
    int[] v = a.values();
    long hi = ((long) v[0] << 32) | (v[1] & 0xFFFFFFFFL);
    long lo = ((long) v[2] << 32) | (v[3] & 0xFFFFFFFFL);
    return new UUID(hi, lo);
  }
}
