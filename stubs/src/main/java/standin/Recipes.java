// Stand-in host glue: the recipes the server loads when it starts, as the game reads data packs -
// every data/<ns>/recipes/<path>.json in the loaded mods' class folders (Loader.roots()), its id
// ns:path. As Forge does, a recipe whose top-level "conditions" fail (each read by the serializer
// registered with CraftingHelper for its "type") is skipped, and one naming an unknown condition type
// is an error and skipped too. Only the ids are kept; nothing is crafted.
package standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.common.crafting.conditions.IConditionSerializer;

public final class Recipes {
  private static final Set<ResourceLocation> LOADED = new TreeSet<>();

  private Recipes() {}

  /** The ids of the recipes loaded at the last server start, sorted. */
  public static synchronized List<ResourceLocation> ids() {
    return List.copyOf(LOADED);
  }

  /** Reads the recipes again, as a starting server does. */
  public static synchronized void load() {
    LOADED.clear();
    for (Path root : Loader.roots()) {
      try {
        read(root);
      } catch (IOException e) {
        System.err.println("[standin] cannot list the recipes in " + root + ": " + e);
      }
    }
  }

  private static void read(Path base) throws IOException {
    Path data = base.resolve("data");
    if (!Files.isDirectory(data)) return;
    List<Path> files;
    try (Stream<Path> walk = Files.walk(data)) {
      files = walk.filter(p -> p.toString().endsWith(".json")).toList();
    }
    for (Path f : files) {
      // data/<ns>/recipes/<path>.json
      Path rel = data.relativize(f);
      if (rel.getNameCount() < 3 || !rel.getName(1).toString().equals("recipes")) continue;
      String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
      ResourceLocation id = new ResourceLocation(rel.getName(0).toString(), path.substring(0, path.length() - 5));
      try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
        if (conditionsHold(JsonParser.parseReader(r).getAsJsonObject())) LOADED.add(id);
      } catch (IOException | RuntimeException e) {
        System.err.println("[standin] parsing error loading recipe " + id + ": " + e.getMessage());
      }
    }
  }

  private static boolean conditionsHold(JsonObject recipe) {
    if (!recipe.has("conditions")) return true;
    for (JsonElement c : recipe.getAsJsonArray("conditions")) {
      String type = c.getAsJsonObject().get("type").getAsString();
      IConditionSerializer<?> serializer = CraftingHelper.serializer(new ResourceLocation(type));
      if (serializer == null) throw new IllegalArgumentException("Unknown condition type: " + type);
      ICondition condition = serializer.read(c.getAsJsonObject());
      if (!condition.test(ICondition.IContext.EMPTY)) return false;
    }
    return true;
  }
}
