// Stand-in for Forge's ForgeConfigSpec (not the real class): values live in memory, and once load()
// has bound a TOML file (night-config, as Forge) save() writes them there. A value reads its default
// until set; correct() does what loading a config file does to bad values.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
  private final List<ConfigValue<?>> values;
  /** The file load() bound, null until then. */
  private Path file;
  /** The file's time and size when this spec last read or wrote it. */
  private String stamp;

  private ForgeConfigSpec(List<ConfigValue<?>> values) {
    this.values = Collections.unmodifiableList(values);
  }

  /** Writes every value, with its comment, to the file load() bound (nothing before that). */
  public void save() {
    if (file == null) return;
    CommentedConfig data = TomlFormat.newConfig(LinkedHashMap::new);
    for (ConfigValue<?> v : values) {
      data.set(v.getPath(), v.get());
      if (!v.comment().isEmpty()) data.setComment(v.getPath(), v.comment());
    }
    try {
      Files.createDirectories(file.toAbsolutePath().getParent());
    } catch (IOException e) {
      throw new UncheckedIOException("cannot write " + file, e);
    }
    TomlFormat.instance().createWriter().write(data, file, WritingMode.REPLACE);
    stamp = stamp();
  }

  /**
   * Extra for the stand-in game, as Forge opens a config file: binds this spec to the file and reads
   * every value from it. A missing file or value takes the default; correct() runs; the file is
   * written back when anything was missing or fixed.
   */
  public void load(Path file) {
    this.file = file;
    stamp = stamp();
    boolean write = stamp == null;
    CommentedConfig data = write ? TomlFormat.newConfig()
        : TomlFormat.instance().createParser().parse(file, FileNotFoundAction.THROW_ERROR);
    for (ConfigValue<?> v : values) {
      Object o = data.get(v.getPath());
      if (o == null) write = true;
      v.read(o);
    }
    if (correct() > 0 || write) save();
  }

  /** Extra for the stand-in game: whether the bound file changed on disk since this spec read or wrote it. */
  public boolean changed() {
    return file != null && !Objects.equals(stamp, stamp());
  }

  /** Extra for the stand-in game: the file load() bound, or null. */
  public Path file() {
    return file;
  }

  private String stamp() {
    try {
      BasicFileAttributes a = Files.readAttributes(file, BasicFileAttributes.class);
      return a.lastModifiedTime() + " " + a.size();
    } catch (IOException e) {
      return null;
    }
  }

  /** Extra for the stand-in game: every value of this spec, in definition order. */
  public List<ConfigValue<?>> values() {
    return values;
  }

  /**
   * Extra for the stand-in game, as loading a file would: a value its validator refuses goes back to
   * the default; a list drops the elements its element check refuses. Returns how many were fixed.
   */
  public int correct() {
    int fixed = 0;
    for (ConfigValue<?> v : values) {
      if (v.fix()) fixed++;
    }
    return fixed;
  }

  public static class Builder {
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private final List<String> comment = new ArrayList<>();

    public Builder() {}

    /** The comment goes to the next value defined. */
    public Builder comment(String... lines) {
      Collections.addAll(comment, lines);
      return this;
    }

    public BooleanValue define(String path, boolean def) {
      return add(new BooleanValue(path, def));
    }

    public <T> ConfigValue<T> define(String path, T def, Predicate<Object> validator) {
      return add(new ConfigValue<T>(List.of(path), () -> def, validator, null));
    }

    public IntValue defineInRange(String path, int def, int min, int max) {
      return add(new IntValue(path, def, min, max));
    }

    public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path,
        Supplier<List<? extends T>> def, Predicate<Object> validator) {
      return add(new ConfigValue<List<? extends T>>(path, def, v -> v instanceof List<?>, validator));
    }

    public ForgeConfigSpec build() {
      return new ForgeConfigSpec(new ArrayList<>(values));
    }

    private <V extends ConfigValue<?>> V add(V v) {
      ((ConfigValue<?>) v).comment = String.join("\n", comment);
      comment.clear();
      values.add(v);
      return v;
    }
  }

  public static class ConfigValue<T> implements Supplier<T> {
    private final List<String> path;
    private final Supplier<T> def;
    private final Predicate<Object> validator;
    /** For lists: the check of each element; null for other values. */
    private final Predicate<Object> elements;
    private String comment = "";
    private T defValue;
    private boolean hasDef;
    private T value;
    private boolean set;

    ConfigValue(List<String> path, Supplier<T> def, Predicate<Object> validator, Predicate<Object> elements) {
      this.path = List.copyOf(path);
      this.def = def;
      this.validator = validator;
      this.elements = elements;
    }

    /** The current value: the default until set. */
    public T get() {
      return set ? value : getDefault();
    }

    public void set(T value) {
      this.value = value;
      this.set = true;
    }

    /** Extra: the key path. */
    public List<String> getPath() {
      return path;
    }

    /** Extra: the default value. */
    public T getDefault() {
      if (!hasDef) {
        defValue = def.get();
        hasDef = true;
      }
      return defValue;
    }

    /** Extra: the comment given before the value was defined. */
    public String comment() {
      return comment;
    }

    /** As read from a file: the value found there, or the default when null. */
    @SuppressWarnings("unchecked")
    private void read(Object o) {
      value = (T) o;
      set = o != null;
    }

    @SuppressWarnings("unchecked")
    private boolean fix() {
      if (!set) return false;
      if (!validator.test(value)) {
        set = false;
        value = null;
        return true;
      }
      if (elements != null) {
        List<Object> kept = new ArrayList<>();
        for (Object o : (List<?>) value) {
          if (elements.test(o)) kept.add(o);
        }
        if (kept.size() != ((List<?>) value).size()) {
          value = (T) kept;
          return true;
        }
      }
      return false;
    }
  }

  public static class BooleanValue extends ConfigValue<Boolean> {
    BooleanValue(String path, boolean def) {
      super(List.of(path), () -> def, v -> v instanceof Boolean, null);
    }
  }

  public static class IntValue extends ConfigValue<Integer> {
    IntValue(String path, int def, int min, int max) {
      super(List.of(path), () -> def, v -> v instanceof Integer i && i >= min && i <= max, null);
    }
  }
}
