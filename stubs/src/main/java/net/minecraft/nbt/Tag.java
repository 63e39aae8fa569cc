// Stand-in for Minecraft's NBT Tag (not the real class): the element of the stand-in's NBT tree.
package net.minecraft.nbt;

public interface Tag {
  byte TAG_BYTE = 1;
  byte TAG_INT = 3;
  byte TAG_LONG = 4;
  byte TAG_STRING = 8;
  byte TAG_LIST = 9;
  byte TAG_COMPOUND = 10;
  byte TAG_INT_ARRAY = 11;

  /** getAsString */
  String m_7916_();

  /** Stand-in extra: the type id (the numbers getList takes: 10 compound, 8 string, 11 int array...). */
  byte typeId();

  /** Stand-in extra: a deep copy. */
  Tag copy();
}
