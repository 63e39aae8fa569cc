// Stand-in for Minecraft's CompoundTag (not the real class): a real string-keyed map of tags. Getters
// answer the game's defaults (0, "", false, an empty list) when a key is absent or of another type.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class CompoundTag implements Tag {
  private final Map<String, Tag> tags = new LinkedHashMap<>();

  public CompoundTag() {
  }

  // --- stand-in extras (NbtFiles, the host) ---

  public Set<String> getAllKeys() {
    return tags.keySet();
  }

  public @Nullable Tag get(String key) {
    return tags.get(key);
  }

  public boolean contains(String key) {
    return tags.containsKey(key);
  }

  public void remove(String key) {
    tags.remove(key);
  }

  private long number(String key) {
    return tags.get(key) instanceof NumericTag n ? n.number().longValue() : 0L;
  }

  // --- putters ---

  /** putByte */
  public void m_128344_(String key, byte v) {
    tags.put(key, ByteTag.of(v));
  }

  /** putLong */
  public void m_128356_(String key, long v) {
    tags.put(key, LongTag.of(v));
  }

  /** putString */
  public void m_128359_(String key, String v) {
    tags.put(key, StringTag.m_129297_(v));
  }

  /** putUUID */
  public void m_128362_(String key, UUID v) {
    tags.put(key, NbtUtils.m_129226_(v));
  }

  /** put: returns the previous tag, if any. */
  public @Nullable Tag m_128365_(String key, Tag v) {
    if (v == null) throw new NullPointerException("null tag for " + key);
    return tags.put(key, v);
  }

  /** putBoolean */
  public void m_128379_(String key, boolean v) {
    tags.put(key, ByteTag.of((byte) (v ? 1 : 0)));
  }

  /** putInt */
  public void m_128405_(String key, int v) {
    tags.put(key, IntTag.of(v));
  }

  // --- getters ---

  /** getUUID: the key must hold a UUID (check hasUUID first). */
  public UUID m_128342_(String key) {
    Tag t = tags.get(key);
    if (t == null) throw new IllegalArgumentException("no UUID at " + key);
    return NbtUtils.m_129233_(t);
  }

  /** hasUUID */
  public boolean m_128403_(String key) {
    return tags.get(key) instanceof IntArrayTag a && a.values().length == 4;
  }

  /** getList: the list at key if its elements are of the given type (or it is empty), else a new empty list. */
  public ListTag m_128437_(String key, int type) {
    if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type)) return l;
    return new ListTag();
  }

  /** getByte */
  public byte m_128445_(String key) {
    return (byte) number(key);
  }

  /** getInt */
  public int m_128451_(String key) {
    return (int) number(key);
  }

  /** getLong */
  public long m_128454_(String key) {
    return number(key);
  }

  /** getString */
  public String m_128461_(String key) {
    return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
  }

  /** getBoolean */
  public boolean m_128471_(String key) {
    return m_128445_(key) != 0;
  }

  @Override
  public String m_7916_() {
    StringBuilder sb = new StringBuilder("{");
    boolean first = true;
    for (Map.Entry<String, Tag> e : tags.entrySet()) {
      if (!first) sb.append(',');
      first = false;
      Tag t = e.getValue();
      sb.append(e.getKey()).append(':').append(t instanceof StringTag ? t.toString() : t.m_7916_());
    }
    return sb.append('}').toString();
  }

  @Override
  public byte typeId() {
    return TAG_COMPOUND;
  }

  @Override
  public CompoundTag copy() {
    CompoundTag out = new CompoundTag();
    tags.forEach((k, v) -> out.tags.put(k, v.copy()));
    return out;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CompoundTag c && c.tags.equals(tags);
  }

  @Override
  public int hashCode() {
    return tags.hashCode();
  }

  @Override
  public String toString() {
    return m_7916_();
  }
}
