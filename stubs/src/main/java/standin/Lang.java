// Stand-in host glue: English translations for translatable text, read from every
// assets/<ns>/lang/en_us.json on the classpath (ns: isaacphone and minecraft). A key without a
// translation stands for itself.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;

public final class Lang {
  private static Map<String, String> table;

  private Lang() {}

  /** The English text of key, or the key itself. */
  public static String translate(String key) {
    return table().getOrDefault(key, key);
  }

  /**
   * Fills a translation pattern: {@code %s} takes the next argument, {@code %n$s} the n-th (from 1),
   * {@code %%} is a percent sign. Components are substituted by their text. Anything else is kept.
   */
  public static String format(String pattern, Object... args) {
    if (pattern.indexOf('%') < 0) return pattern;
    StringBuilder out = new StringBuilder(pattern.length() + 16);
    int next = 0;
    int i = 0;
    while (i < pattern.length()) {
      char c = pattern.charAt(i);
      if (c != '%' || i + 1 >= pattern.length()) {
        out.append(c);
        i++;
        continue;
      }
      char d = pattern.charAt(i + 1);
      if (d == '%') {
        out.append('%');
        i += 2;
      } else if (d == 's') {
        out.append(arg(args, next++, "%s"));
        i += 2;
      } else if (Character.isDigit(d)) {
        int j = i + 1;
        while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
        if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
          String whole = pattern.substring(i, j + 2);
          int n = Integer.parseInt(pattern.substring(i + 1, j));
          out.append(arg(args, n - 1, whole));
          i = j + 2;
        } else {
          out.append(c);
          i++;
        }
      } else {
        out.append(c);
        i++;
      }
    }
    return out.toString();
  }

  private static String arg(Object[] args, int i, String placeholder) {
    if (args == null || i < 0 || i >= args.length) return placeholder;
    Object a = args[i];
    return a instanceof Component comp ? comp.getString() : String.valueOf(a);
  }

  /**
   * The table is read once and kept for the process, and only from the minecraft and isaacphone
   * namespaces in English; Minecraft's client language covers every namespace of the chosen
   * language and is built again on each resource reload.
   */
  private static synchronized Map<String, String> table() {
    if (table != null) return table;
    Set<String> namespaces = new LinkedHashSet<>();
    namespaces.add("minecraft");
    namespaces.add("isaacphone");
    Set<ClassLoader> loaders = new LinkedHashSet<>();
    if (Thread.currentThread().getContextClassLoader() != null) loaders.add(Thread.currentThread().getContextClassLoader());
    loaders.add(Lang.class.getClassLoader());
    Map<String, String> map = new HashMap<>();
    Set<String> seen = new LinkedHashSet<>();
    for (String ns : namespaces) {
      for (ClassLoader cl : loaders) {
        try {
          Enumeration<URL> urls = cl.getResources("assets/" + ns + "/lang/en_us.json");
          while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if (seen.add(url.toString())) read(url, map);
          }
        } catch (IOException e) {
          System.err.println("[standin] cannot list lang files of " + ns + ": " + e);
        }
      }
    }
    table = map;
    return map;
  }

  private static void read(URL url, Map<String, String> into) {
    try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
      JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
      for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
        if (e.getValue().isJsonPrimitive()) into.put(e.getKey(), e.getValue().getAsString());
      }
    } catch (Exception e) {
      System.err.println("[standin] bad lang file " + url + ": " + e);
    }
  }
}
