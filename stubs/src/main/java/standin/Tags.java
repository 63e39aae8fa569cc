// Stand-in host glue: item tags as the game reads them from data packs - every copy of
// data/<ns>/tags/items/<path>.json on the class path ("values": item ids, "#ns:tag" nested tags,
// or {"id": ..., "required": false}; "replace": true drops what earlier copies listed). An item's
// id comes from Host.ITEMS. Tag contents are cached after the first read.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Tags {
  private static final Map<ResourceLocation, Set<ResourceLocation>> CACHE = new HashMap<>();

  private Tags() {}

  /** True when the item is listed in the item tag (directly or through nested tags). */
  public static synchronized boolean has(ResourceLocation tag, Item item) {
    if (item == null) return false;
    ResourceLocation id = item.id();
    return id != null && items(tag).contains(id);
  }

  /** The item ids of a tag, nested tags resolved. */
  public static synchronized Set<ResourceLocation> items(ResourceLocation tag) {
    return resolve(tag, new HashSet<>());
  }

  /** Forgets what was read (for tests that change the class path). */
  public static synchronized void clear() {
    CACHE.clear();
  }

  private static Set<ResourceLocation> resolve(ResourceLocation tag, Set<ResourceLocation> visiting) {
    Set<ResourceLocation> have = CACHE.get(tag);
    if (have != null) return have;
    if (!visiting.add(tag)) return Set.of(); // a cycle: contributes nothing more
    Set<ResourceLocation> out = new LinkedHashSet<>();
    for (String entry : entries(tag)) {
      if (entry.startsWith("#")) out.addAll(resolve(parse(entry.substring(1)), visiting));
      else out.add(parse(entry));
    }
    visiting.remove(tag);
    Set<ResourceLocation> done = Collections.unmodifiableSet(out);
    CACHE.put(tag, done);
    return done;
  }

  private static ResourceLocation parse(String id) {
    int colon = id.indexOf(':');
    return colon < 0 ? new ResourceLocation("minecraft", id)
        : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
  }

  private static List<String> entries(ResourceLocation tag) {
    String name = "data/" + tag.m_135827_() + "/tags/items/" + tag.m_135815_() + ".json";
    List<String> out = new ArrayList<>();
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) loader = Tags.class.getClassLoader();
    List<URL> urls;
    try {
      urls = Collections.list(loader.getResources(name));
    } catch (IOException e) {
      return out;
    }
    for (URL url : urls) {
      try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
        JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
        if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
        if (!json.has("values")) continue;
        for (JsonElement v : json.getAsJsonArray("values")) {
          if (v.isJsonPrimitive()) out.add(v.getAsString());
          else if (v.isJsonObject() && v.getAsJsonObject().has("id")) out.add(v.getAsJsonObject().get("id").getAsString());
        }
      } catch (IOException | RuntimeException e) {
        System.err.println("[standin] bad item tag file " + url + ": " + e);
      }
    }
    return out;
  }
}
