package com.valderio.phone.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side translations for the phone UI. The phone's language follows the game's unless the player
 * picks one, so every string goes through {@link #tr} rather than {@link net.minecraft.network.chat.Component}.
 *
 * The lang files are read straight from the resource packs, and only the keys under the registered
 * prefixes are kept. Addons can add prefixes with {@link #prefix}.
 */
public final class PhoneLang {
  /** Used when a key is missing in the chosen language, then the game's own translation as a last resort. */
  private static final String FALLBACK = "en_us";

  /** code -> key -> template, as read from the files. Cleared by {@link #reload} and new prefixes. */
  private static final Map<String, Map<String, String>> TABLES = new ConcurrentHashMap<>();
  /** The key prefixes this mod ships. Addons add theirs. */
  private static final Set<String> PREFIXES = ConcurrentHashMap.newKeySet();
  static { PREFIXES.add("isaacphone."); }

  /** Keep an addon's keys: those starting with the given namespace and a dot. */
  public static void prefix(String prefix) {
    // Cached tables are dropped only for a new prefix, since tables loaded before it lack its
    // keys.
    if (PREFIXES.add(prefix + ".")) TABLES.clear();
  }

  /** Drop the loaded tables (resources changed). */
  public static void reload() {
    TABLES.clear();
  }

  /** The code to show in. Null means the game's own translation. */
  @Nullable
  public static String code() {
    String configured = ClientConfig.LANGUAGE.get();
    // "auto" follows the game's language and yields null.
    return ClientConfig.AUTO.equals(configured) ? null : configured;
  }

  /** The language's own name, for the picker, in the language itself. */
  public static String name(String code) {
    return switch (code) {
      case "en_us" -> "English";
      case "th_th" -> "ไทย";
      default -> code;
    };
  }

  /** The phone's locale; the game's language when none is picked. */
  public static Locale locale() {
    String code = code();
    if (code == null) code = Minecraft.m_91087_().f_91066_.f_92075_;
    // "th_th" becomes th_TH. Any code that does not split into exactly two parts gives the root
    // locale.
    String[] parts = code.split("_");
    return parts.length == 2 ? new Locale(parts[0], parts[1].toUpperCase(Locale.ROOT)) : Locale.ROOT;
  }

  /** Whether a key has a translation. */
  public static boolean has(@Nullable String code, String key) {
    if (code == null) return I18n.m_118936_(key);
    return table(code).containsKey(key) || table(FALLBACK).containsKey(key);
  }

  public static MutableComponent tr(String key, Object... args) {
    return tr(code(), key, args);
  }

  public static MutableComponent tr(@Nullable String code, String key, Object... args) {
    if (code == null) return Component.m_237110_(key, args);
    String template = table(code).get(key);
    if (template == null) template = table(FALLBACK).get(key);
    // Missing from both tables, the key falls back to a translatable component.
    if (template == null) return Component.m_237110_(key, args); // vanilla's, or by name if there is none
    return format(template, args);
  }

  private static Map<String, String> table(String code) {
    // Each code is loaded once and reused until the next clear.
    return TABLES.computeIfAbsent(code, PhoneLang::load);
  }

  private static Map<String, String> load(String code) {
    Map<String, String> out = new HashMap<>();
    ResourceManager manager = Minecraft.m_91087_().m_91098_();
    for (String namespace : manager.m_7187_()) {
      // All files for the code in every namespace are merged, and a later file overrides an
      // earlier one for the same key.
      for (Resource res : manager.m_213829_(new ResourceLocation(namespace, "lang/" + code + ".json"))) {
        try (var reader = res.m_215508_()) {
          JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
          for (var entry : json.entrySet()) {
            // A non-string value throws, dropping the rest of that file but keeping the keys
            // already read.
            if (ours(entry.getKey())) out.put(entry.getKey(), entry.getValue().getAsString());
          }
        } catch (Exception e) {
          // A broken lang file is skipped.
        }
      }
    }
    return out;
  }

  private static boolean ours(String key) {
    for (String prefix : PREFIXES) {
      if (key.startsWith(prefix)) return true;
    }
    return false;
  }

  /** Fill %s / %d (in order) and %1$s / %2$s in a template, leaving component args as components. */
  private static MutableComponent format(String template, Object[] args) {
    MutableComponent out = Component.m_237119_();
    StringBuilder literal = new StringBuilder();
    int implicit = 0;
    for (int i = 0; i < template.length();) {
      char c = template.charAt(i);
      // A lone '%' at the end is kept literally.
      if (c != '%' || i + 1 >= template.length()) { literal.append(c); i++; continue; }
      char next = template.charAt(i + 1);
      if (next == '%') { literal.append('%'); i += 2; continue; }
      // %<n>$s / %<n>$d
      int j = i + 1;
      while (j < template.length() && Character.isDigit(template.charAt(j))) j++;
      int index = -1;
      // Positions are 1-based: "%2$s" takes args[1]. "%0$s" gives -1, so it falls back to the next
      // implicit argument.
      if (j > i + 1 && j < template.length() && template.charAt(j) == '$') {
        index = Integer.parseInt(template.substring(i + 1, j)) - 1;
        j++;
      }
      if (j < template.length() && (template.charAt(j) == 's' || template.charAt(j) == 'd')) {
        // Positional placeholders don't advance the implicit counter.
        if (index < 0) index = implicit++;
        if (!literal.isEmpty()) { out.m_130946_(literal.toString()); literal.setLength(0); }
        out.m_7220_(arg(args, index));
        i = j + 1;
        continue;
      }
      // An unknown conversion such as "%x" keeps the '%' and continues from the next character.
      literal.append(c);
      i++;
    }
    if (!literal.isEmpty()) out.m_130946_(literal.toString());
    return out;
  }

  private static Component arg(Object[] args, int index) {
    // An out-of-range argument renders as empty rather than throwing.
    if (index < 0 || index >= args.length) return Component.m_237119_();
    return args[index] instanceof Component c ? c : Component.m_237113_(String.valueOf(args[index]));
  }

  private PhoneLang() {}
}
