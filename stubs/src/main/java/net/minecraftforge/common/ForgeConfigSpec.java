// Stand-in for Forge's ForgeConfigSpec (not the real class): values live in memory only. A value
// reads its default until set; correct() does what loading a config file does to bad values.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
  private final List<ConfigValue<?>> values;

  private ForgeConfigSpec(List<ConfigValue<?>> values) {
    this.values = Collections.unmodifiableList(values);
  }

  /** In memory only: nothing is written. */
  public void save() {}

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
