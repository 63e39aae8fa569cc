// Stand-in for Minecraft's DimensionDataStorage (not the real class): saved data of a level, kept
// in <dir>/<name>.dat through standin.NbtFiles. Extras: DimensionDataStorage(Path), save().
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

import standin.NbtFiles;

public class DimensionDataStorage {
  private final Path dir;
  private final Map<String, SavedData> cache = new LinkedHashMap<>();

  public DimensionDataStorage(Path dir) {
    this.dir = dir;
  }

  private Path file(String name) {
    return dir.resolve(name + ".dat");
  }

  /** computeIfAbsent: the cached data, else loaded from its file, else created. */
  @SuppressWarnings("unchecked")
  public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
    SavedData have = cache.get(name);
    if (have != null) return (T) have;
    Path f = file(name);
    CompoundTag saved = Files.isRegularFile(f) ? NbtFiles.read(f) : null;
    T data = saved != null ? load.apply(saved) : create.get();
    cache.put(name, data);
    return data;
  }

  /** Writes every dirty data and marks it clean. */
  public void save() {
    for (Map.Entry<String, SavedData> e : cache.entrySet()) {
      SavedData data = e.getValue();
      if (!data.isDirty()) continue;
      try {
        Files.createDirectories(dir);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
      NbtFiles.write(data.m_7176_(new CompoundTag()), file(e.getKey()));
      data.setDirty(false);
    }
  }
}
