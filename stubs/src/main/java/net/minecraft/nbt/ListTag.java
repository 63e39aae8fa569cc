// Stand-in for Minecraft's ListTag (not the real class): a real list of tags, all of one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
  private final List<Tag> list = new ArrayList<>();
  private byte type; // element type id, 0 while empty

  public ListTag() {
  }

  /** Stand-in extra: the element type id (0 when empty). */
  public byte elementType() {
    return list.isEmpty() ? 0 : type;
  }

  private void check(Tag t) {
    if (t == null) throw new NullPointerException("null tag in list");
    if (!list.isEmpty() && t.typeId() != type)
      throw new UnsupportedOperationException("list of type " + type + " cannot take type " + t.typeId());
    type = t.typeId();
  }

  @Override
  public Tag get(int i) {
    return list.get(i);
  }

  @Override
  public int size() {
    return list.size();
  }

  @Override
  public boolean add(Tag t) {
    check(t);
    return list.add(t);
  }

  @Override
  public void add(int i, Tag t) {
    check(t);
    list.add(i, t);
  }

  @Override
  public Tag set(int i, Tag t) {
    if (list.size() == 1 && i == 0) type = t.typeId();
    else check(t);
    return list.set(i, t);
  }

  @Override
  public Tag remove(int i) {
    return list.remove(i);
  }

  @Override
  public String m_7916_() {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < list.size(); i++) {
      if (i > 0) sb.append(',');
      Tag t = list.get(i);
      sb.append(t instanceof StringTag ? t.toString() : t.m_7916_());
    }
    return sb.append(']').toString();
  }

  @Override
  public byte typeId() {
    return TAG_LIST;
  }

  @Override
  public ListTag copy() {
    ListTag out = new ListTag();
    for (Tag t : list) out.add(t.copy());
    return out;
  }

  @Override
  public String toString() {
    return m_7916_();
  }
}
