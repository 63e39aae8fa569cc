// Stand-in host glue: saves and loads CompoundTags in the stand-in's own binary format (not the game's
// NBT files). A file is the magic "SNBT", a version byte, then the root compound's payload. Each tag
// is its type id (Tag.TAG_*) followed by its payload; compounds end with a 0 byte.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import org.jetbrains.annotations.Nullable;

/**
 * Saves a CompoundTag to a file and reads it back in a binary layout of its own. write puts a
 * header first and then recurses through payload(Tag, out); read checks that header and rebuilds
 * the root through payload(int, in), which reads each tag in the same order the writer wrote it.
 */
public final class NbtFiles {
  private static final int MAGIC = 0x534E4254; // "SNBT"
  private static final int VERSION = 1;

  private NbtFiles() {}

  /** Writes tag to file (through a temporary file, creating parent folders). I/O errors are unchecked. */
  public static void write(CompoundTag tag, Path file) {
    try {
      Path dir = file.toAbsolutePath().getParent();
      if (dir != null) Files.createDirectories(dir);
      Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
        out.writeInt(MAGIC);
        out.writeByte(VERSION);
        payload(tag, out);
      }
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new UncheckedIOException("cannot write " + file, e);
    }
  }

  /** Reads a file written by write; null when the file does not exist. Other I/O errors are unchecked. */
  public static @Nullable CompoundTag read(Path file) {
    if (!Files.exists(file)) return null;
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
      if (in.readInt() != MAGIC) throw new IOException("not a stand-in NBT file");
      int version = in.readUnsignedByte();
      if (version != VERSION) throw new IOException("unknown version " + version);
      return (CompoundTag) payload(Tag.TAG_COMPOUND, in);
    } catch (IOException e) {
      throw new UncheckedIOException("cannot read " + file, e);
    }
  }

  private static void payload(Tag tag, DataOutputStream out) throws IOException {
    if (tag instanceof CompoundTag c) {
      for (String key : c.getAllKeys()) {
        Tag t = c.get(key);
        out.writeByte(t.typeId());
        out.writeUTF(key);
        payload(t, out);
      }
      out.writeByte(0);
    } else if (tag instanceof ListTag l) {
      out.writeByte(l.elementType());
      out.writeInt(l.size());
      for (Tag t : l) payload(t, out);
    } else if (tag instanceof StringTag s) {
      byte[] b = s.m_7916_().getBytes(java.nio.charset.StandardCharsets.UTF_8);
      out.writeInt(b.length);
      out.write(b);
    } else if (tag instanceof ByteTag b) {
      out.writeByte(b.value());
    } else if (tag instanceof IntTag i) {
      out.writeInt(i.value());
    } else if (tag instanceof LongTag l) {
      out.writeLong(l.value());
    } else if (tag instanceof IntArrayTag a) {
      int[] v = a.values();
      out.writeInt(v.length);
      for (int x : v) out.writeInt(x);
    } else {
      throw new IOException("cannot save tag " + tag.getClass().getName());
    }
  }

  private static Tag payload(int type, DataInputStream in) throws IOException {
    switch (type) {
      case Tag.TAG_COMPOUND -> {
        CompoundTag c = new CompoundTag();
        for (int t = in.readUnsignedByte(); t != 0; t = in.readUnsignedByte()) {
          String key = in.readUTF();
          c.m_128365_(key, payload(t, in));
        }
        return c;
      }
      case Tag.TAG_LIST -> {
        int t = in.readUnsignedByte();
        int n = in.readInt();
        ListTag l = new ListTag();
        for (int i = 0; i < n; i++) l.add(payload(t, in));
        return l;
      }
      case Tag.TAG_STRING -> {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return StringTag.m_129297_(new String(b, java.nio.charset.StandardCharsets.UTF_8));
      }
      case Tag.TAG_BYTE -> {
        return ByteTag.of(in.readByte());
      }
      case Tag.TAG_INT -> {
        return IntTag.of(in.readInt());
      }
      case Tag.TAG_LONG -> {
        return LongTag.of(in.readLong());
      }
      case Tag.TAG_INT_ARRAY -> {
        int[] v = new int[in.readInt()];
        for (int i = 0; i < v.length; i++) v[i] = in.readInt();
        return new IntArrayTag(v);
      }
      default -> throw new IOException("unknown tag type " + type);
    }
  }
}
