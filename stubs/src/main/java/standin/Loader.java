// Stand-in host glue: loads the mod as Forge would. It scans the classpath directory that holds
// com/valderio/phone for @Mod and @Mod.EventBusSubscriber classes, constructs the @Mod
// class, registers the subscribers on Host.MOD_BUS / Host.FORGE_BUS for the current side, lets every
// DeferredRegister register, then posts the mod-bus loading events. Other installed mods (ids named
// in the system property standin.mods) load the same way from the classpath directory whose
// META-INF/mods.toml lists them, after the mod.
package standin;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.RegisterEvent;

public final class Loader {
  /** A class of the mod; its classpath entry is the one scanned. */
  private static final String ANCHOR = "com.valderio.phone.IsaacPhone";
  /** Packages of the stand-in itself, skipped when the mod and the stand-in share a directory. */
  private static final List<String> HOST_PACKAGES = List.of("net/minecraft/", "net/minecraftforge/",
      "com/mojang/", "su/plo/", "de/maxhenkel/", "org/apache/maven/", "standin/");

  private static final List<ModConfig> CONFIGS = new ArrayList<>();
  private static final Map<Class<?>, Object> POSTED = new HashMap<>();
  /** The loaded mods: id to the version their mods.toml gives. */
  private static final Map<String, String> MODS = new LinkedHashMap<>();
  private static final List<Path> ROOTS = new ArrayList<>();
  private static boolean loaded;

  private Loader() {}

  /** The configs the mod registered (ModLoadingContext.registerConfig), in order. */
  public static List<ModConfig> configs() {
    return CONFIGS;
  }

  /** The last event of exactly this class that load() posted (e.g. RegisterGuiOverlaysEvent), or null. */
  public static <E> E posted(Class<E> type) {
    return type.cast(POSTED.get(type));
  }

  /** The HUD overlays the mod registered (RegisterGuiOverlaysEvent), in order; empty without a client. */
  public static Map<String, IGuiOverlay> overlays() {
    RegisterGuiOverlaysEvent e = posted(RegisterGuiOverlaysEvent.class);
    return e == null ? Map.of() : e.overlays();
  }

  /** The loaded mods: id to the version its mods.toml gives. */
  public static Map<String, String> mods() {
    return MODS;
  }

  /** The classpath directories of the loaded mods, the mod's first. */
  public static List<Path> roots() {
    return ROOTS;
  }

  /**
   * Loads the mod for a client ({@code client}) or a dedicated server. Runs once per process; later
   * calls do nothing.
   */
  public static void load(boolean client) {
    if (loaded) return;
    loaded = true;
    Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
    ClassLoader cl = anchor().getClassLoader();
    List<Class<?>> classes = new ArrayList<>();
    installed(cl);
    for (Path root : ROOTS) {
      for (String name : scan(root)) {
        try {
          classes.add(Class.forName(name, false, cl));
        } catch (ClassNotFoundException | LinkageError e) {
          // A class that cannot even be loaded (say, of a missing optional API) is no entry point.
        }
      }
    }

    // Construct the mods.
    Set<String> ids = new HashSet<>();
    for (Class<?> c : classes) {
      Mod mod = c.getAnnotation(Mod.class);
      if (mod == null) continue;
      ids.add(mod.value());
      ModLoadingContext.get().setActive(mod.value());
      try {
        var ctor = c.getDeclaredConstructor();
        ctor.setAccessible(true);
        ctor.newInstance();
      } catch (java.lang.reflect.InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException r) throw r;
        if (cause instanceof Error err) throw err;
        throw new IllegalStateException("Constructing mod " + mod.value() + " failed", cause);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot construct mod class " + c.getName(), e);
      }
    }
    if (ids.isEmpty()) throw new IllegalStateException("No @Mod class found next to " + ANCHOR);

    // Register the subscribers of this side.
    for (Class<?> c : classes) {
      Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
      if (sub == null) continue;
      if (!sub.modid().isEmpty() && !ids.contains(sub.modid())) continue;
      if (!Arrays.asList(sub.value()).contains(dist)) continue;
      (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? Host.MOD_BUS : Host.FORGE_BUS).register(c);
    }

    // Registries: every DeferredRegister hooked to the mod bus registers its entries now.
    fire(new RegisterEvent());

    FMLCommonSetupEvent common = new FMLCommonSetupEvent();
    fire(common);
    common.runWork();
    if (client) {
      FMLClientSetupEvent setup = new FMLClientSetupEvent();
      fire(setup);
      setup.runWork();
      fire(new RegisterKeyMappingsEvent());
      fire(new RegisterGuiOverlaysEvent());
      fire(new RegisterClientReloadListenersEvent());
    }
    fire(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256869_));
    for (ModConfig config : List.copyOf(CONFIGS)) {
      // As a file load would: bad values (none, unless set before) go back to their defaults.
      if (config.getSpec() instanceof ForgeConfigSpec spec) spec.correct();
      fire(new ModConfigEvent.Reloading(config));
    }
    ModLoadingContext.get().setActive("minecraft");
  }

  /**
   * Opens the configs of this type as Forge does, each in its file in dir: the client's at launch
   * from {@code <game folder>/config}, the server's at its start from {@code <world>/serverconfig}.
   */
  public static void openConfigs(ModConfig.Type type, Path dir) {
    for (ModConfig config : List.copyOf(CONFIGS)) {
      if (config.getType() == type && config.getSpec() instanceof ForgeConfigSpec spec) {
        spec.load(dir.resolve(config.getFileName()));
      }
    }
  }

  /** Saves the configs of this type, as Forge does when it closes them (the server's when it stops). */
  public static void closeConfigs(ModConfig.Type type) {
    for (ModConfig config : List.copyOf(CONFIGS)) {
      if (config.getType() == type && config.getSpec() instanceof ForgeConfigSpec spec) spec.save();
    }
  }

  /**
   * Forge's file watcher, asked every server tick: a server config whose file was edited on disk is
   * read again, then ModConfigEvent.Reloading fires. A file that does not parse is left for the
   * next edit.
   */
  public static void watchConfigs() {
    for (ModConfig config : List.copyOf(CONFIGS)) {
      if (config.getType() != ModConfig.Type.SERVER || !(config.getSpec() instanceof ForgeConfigSpec spec)
          || !spec.changed()) continue;
      try {
        spec.load(spec.file());
      } catch (ParsingException e) {
        System.err.println("[standin] bad config file " + spec.file() + ": " + e.getMessage());
        continue;
      }
      fire(new ModConfigEvent.Reloading(config));
    }
  }

  private static void fire(Object event) {
    POSTED.put(event.getClass(), event);
    Host.MOD_BUS.dispatch(event);
  }

  private static Class<?> anchor() {
    try {
      return Class.forName(ANCHOR, false, Loader.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("The mod is not on the classpath: " + ANCHOR, e);
    }
  }

  /**
   * Finds the installed mods as Forge does, by their META-INF/mods.toml: the entry holding the
   * anchor, then each entry that lists a mod ModList counts as loaded.
   */
  private static void installed(ClassLoader cl) {
    CodeSource cs = anchor().getProtectionDomain().getCodeSource();
    if (cs == null || cs.getLocation() == null) throw new IllegalStateException("No code source for " + ANCHOR);
    try {
      Path anchor = Path.of(cs.getLocation().toURI());
      ROOTS.add(anchor);
      for (URL url : Collections.list(cl.getResources("META-INF/mods.toml"))) {
        Path root = Path.of(url.toURI()).getParent().getParent();
        Map<String, String> mods = toml(url);
        if (root.equals(anchor)) {
          MODS.putAll(mods);
        } else if (mods.keySet().stream().anyMatch(ModList.get()::isLoaded)) {
          MODS.putAll(mods);
          ROOTS.add(root);
        }
      }
    } catch (IOException | URISyntaxException e) {
      throw new IllegalStateException("Cannot read the mods.toml files on the classpath", e);
    }
  }

  /** The modId and version of each [[mods]] table of a mods.toml. */
  private static Map<String, String> toml(URL url) {
    Map<String, String> mods = new LinkedHashMap<>();
    List<Config> tables = TomlFormat.instance().createParser().parse(url).getOrElse("mods", List.of());
    for (Config mod : tables) mods.put(mod.get("modId"), mod.getOrElse("version", ""));
    return mods;
  }

  /** Binary names of the classes in a classpath entry, sorted, host packages left out. */
  private static Set<String> scan(Path root) {
    Set<String> names = new TreeSet<>();
    try {
      if (Files.isDirectory(root)) {
        try (Stream<Path> files = Files.walk(root)) {
          files.filter(p -> p.toString().endsWith(".class"))
              .forEach(p -> add(names, root.relativize(p).toString().replace('\\', '/')));
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot scan the mod's classes at " + root, e);
    }
    return names;
  }

  private static void add(Set<String> names, String path) {
    if (path.startsWith("META-INF/") || path.endsWith("module-info.class") || path.endsWith("package-info.class")) return;
    for (String p : HOST_PACKAGES) {
      if (path.startsWith(p)) return;
    }
    names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
  }
}
