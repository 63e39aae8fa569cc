package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.google.gson.JsonParser;
import com.valderio.phone.client.Camera;
import com.valderio.phone.client.skin.Wallpapers;
import com.valderio.phone.net.AdminPacket;
import com.valderio.phone.net.ImageAskPacket;
import com.valderio.phone.net.ImagePacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.UploadPacket;
import com.valderio.phone.net.UploadedPacket;
import com.valderio.phone.server.Admin;
import com.valderio.phone.server.Calls;
import com.valderio.phone.server.Live;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * Pictures asked for by id (ImageAskPacket), and the English lines: every key the code uses has
 * one, its placeholders match the caller's arguments, and the phone's screens show them.
 */
class ResourcesTest {
  /** A key literal: the phone's own keys, and the item and key-binding keys vanilla reads. */
  private static final Pattern KEY = Pattern.compile("\"((?:item\\.|key\\.)?isaacphone\\.[a-z0-9_.]*|key\\.categories\\.isaacphone)\"");
  /** Just before a key that is the template of a translation call: the arguments follow it. */
  private static final Pattern CALL =
      Pattern.compile("(?:\\btr|m_237110_|m_237115_|NoticePacket|notice)\\(\\s*(?:\\w+,\\s*)?$");
  private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?([a-z%])");

  @Test
  void anImageIsAnsweredByIdAndAMissingOneEmpty() throws IOException {
    ServerPlayer owner = Play.player("ImgUp47"), asker = Play.player("ImgAsk47");
    Play.run("give ImgUp47 isaacphone:phone");
    byte[] png = Play.png(4, 4);
    // Uploaded in one part as a picture for a post (purpose 1).
    Net.CHANNEL.receive(owner, new UploadPacket(4701, 0, 1, 1, png));
    Play.ticks(1);
    UploadedPacket up = Play.last(owner, UploadedPacket.class);
    assertTrue(up != null && up.image() > 0, String.valueOf(up));

    Net.CHANNEL.receive(asker, new ImageAskPacket(up.image()));
    Play.ticks(1);
    ImagePacket got = Play.last(asker, ImagePacket.class);
    assertEquals(up.image(), got.image());
    assertArrayEquals(png, got.data());

    Net.CHANNEL.receive(asker, new ImageAskPacket(up.image() + 100_000));
    Play.ticks(1);
    got = Play.last(asker, ImagePacket.class);
    assertEquals(up.image() + 100_000, got.image());
    assertEquals(0, got.data().length);
  }

  @Test
  void everyKeyTheCodeUsesHasAnEnglishLineWithTheCallersPlaceholders() throws IOException {
    Map<String, String> english = english();
    List<String> faults = new ArrayList<>();
    // key or family prefix -> the argument counts of the calls that pass it as a template
    Map<String, List<Integer>> keys = new TreeMap<>(), families = new TreeMap<>();
    for (Path file : sources()) {
      String text = Files.readString(file);
      Matcher m = KEY.matcher(text);
      while (m.find()) {
        String key = m.group(1);
        if (key.equals("isaacphone.")) continue;   // the phone's own prefix, not a key
        boolean family = key.endsWith(".") || key.endsWith("_");
        List<Integer> args = (family ? families : keys).computeIfAbsent(key, k -> new ArrayList<>());
        if (CALL.matcher(text.substring(Math.max(0, m.start() - 80), m.start())).find()) {
          args.add(arguments(text, m.end()));
        }
      }
    }
    for (var e : keys.entrySet()) {
      String line = english.get(e.getKey());
      if (line == null) faults.add("no English line: " + e.getKey());
      else for (int n : e.getValue()) {
        if (placeholders(line) != n) faults.add(e.getKey() + " is called with " + n + " argument(s): " + line);
      }
    }
    Map<String, List<String>> domains = domains();
    assertEquals(domains.keySet(), families.keySet(), "key families built in the code");
    for (var e : domains.entrySet()) {
      // A family's lines may leave out arguments (event.left names only who left), never add any.
      int most = families.get(e.getKey()).stream().mapToInt(i -> i).max().orElse(0);
      for (String end : e.getValue()) {
        String key = e.getKey() + end, line = english.get(key);
        if (line == null) faults.add("no English line: " + key);
        else if (placeholders(line) > most) faults.add(key + " is called with " + most + " argument(s): " + line);
      }
    }
    // Only %s, %n$s and %%: vanilla prints any other template raw.
    english.forEach((key, line) -> {
      Matcher p = PLACEHOLDER.matcher(line);
      while (p.find()) {
        if (!p.group(2).equals("s") && !p.group(0).equals("%%")) faults.add(key + " uses " + p.group(0));
      }
    });
    assertEquals(List.of(), faults);
  }

  @Test
  void thePhonesScreensShowTheEnglishLines() throws IOException {
    Map<String, String> english = english();
    Play.openPhone();
    Play.tap("Settings");
    Play.run("wait 5");
    String screen = Play.screen();
    Play.run("key 256");
    Play.run("key 256");
    Play.run("wait 5");
    assertTrue(screen.contains(" " + english.get("isaacphone.settings.title") + "\n"), screen);
    assertTrue(screen.contains(" " + english.get("isaacphone.settings.number") + "\n"), screen);
    assertFalse(screen.contains("isaacphone."), screen);
  }

  /**
   * The values each family of keys built from a prefix is expanded over, taken from the code where
   * it keeps them in reach, else listed here.
   */
  private static Map<String, List<String>> domains() {
    AdminPacket admin = Admin.snapshot(Host.server);
    List<String> settings = new ArrayList<>(), lists = new ArrayList<>();
    TreeSet<String> groups = new TreeSet<>();
    for (AdminPacket.Setting s : admin.settings()) {
      if (s.kind() == AdminPacket.LIST) lists.add(s.key());
      // The admin list has a page of its own, titled by isaacphone.admin.admins.
      if (s.key().equals("admins")) continue;
      settings.addAll(List.of(s.key(), s.key() + ".hint"));
      groups.add(String.valueOf(s.group()));
    }
    Map<String, List<String>> d = new LinkedHashMap<>();
    d.put("isaacphone.admin.add.", lists);
    d.put("isaacphone.admin.app_kind.", List.of("player", "op", "link"));
    d.put("isaacphone.admin.app_kind_hint.", List.of("player", "op", "link"));
    d.put("isaacphone.admin.group.", List.copyOf(groups));
    d.put("isaacphone.admin.mute_for.", upTo(3));
    d.put("isaacphone.admin.setting.", settings);
    d.put("isaacphone.attach.live_", Arrays.stream(Live.MINUTES).mapToObj(String::valueOf).toList());
    d.put("isaacphone.call.mic.", List.of("phone", "muted", "room", "phone.hint", "muted.hint", "room.hint"));
    d.put("isaacphone.call.out.", List.of("ear", "off", "loud", "ear.hint", "off.hint", "loud.hint"));
    d.put("isaacphone.camera.filter.", List.of(Camera.FILTERS));
    d.put("isaacphone.camera.flash.", List.of("off", "on", "auto"));
    d.put("isaacphone.clock.", List.of("alarms", "timer", "stopwatch", "start", "pause", "resume", "stop", "lap", "reset"));
    d.put("isaacphone.end.", Stream.of(Calls.End.values()).map(e -> e.name().toLowerCase(java.util.Locale.ROOT)).toList());
    d.put("isaacphone.event.", List.of("created", "added", "removed", "left", "renamed"));
    d.put("isaacphone.games.kind.", upTo(2));
    d.put("isaacphone.home.", List.of("morning", "afternoon", "evening", "night"));
    d.put("isaacphone.map.dir.", upTo(8));
    d.put("isaacphone.react.toast.", upTo(6));
    d.put("isaacphone.recents.", List.of("out", "in", "declined", "missed"));
    d.put("isaacphone.ringtone.", upTo(3));
    d.put("isaacphone.wallpaper.", Wallpapers.ALL.stream().map(Wallpapers.Wallpaper::id).toList());
    d.put("isaacphone.weather.", List.of("clear", "clear_night", "dry", "rain", "snow", "storm", "storm_in",
        "rain_in", "snow_in", "clears_in", "sunset_in", "night_in", "sunrise_in"));
    d.put("isaacphone.weather.moon.", List.of("full", "waning_gibbous", "last_quarter", "waning_crescent", "new",
        "waxing_crescent", "first_quarter", "waxing_gibbous"));
    return d;
  }

  private static List<String> upTo(int n) {
    return IntStream.range(0, n).mapToObj(String::valueOf).toList();
  }

  /** The shipped English lines, read as the game reads them: from the classpath. */
  private static Map<String, String> english() throws IOException {
    Map<String, String> out = new TreeMap<>();
    try (Reader in = new InputStreamReader(ResourcesTest.class.getResourceAsStream("/assets/isaacphone/lang/en_us.json"),
        StandardCharsets.UTF_8)) {
      JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> out.put(e.getKey(), e.getValue().getAsString()));
    }
    return out;
  }

  /** How many arguments a line takes: the highest %n$s, or the count of plain %s. */
  private static int placeholders(String line) {
    int plain = 0, most = 0;
    Matcher p = PLACEHOLDER.matcher(line);
    while (p.find()) {
      if (p.group(0).equals("%%")) continue;
      most = Math.max(most, p.group(1) != null ? Integer.parseInt(p.group(1)) : ++plain);
    }
    return most;
  }

  /** The arguments after a call's template: the commas at its own level up to its closing bracket. */
  private static int arguments(String text, int at) {
    int depth = 0, commas = 0;
    for (int i = at; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '"' || c == '\'') {
        for (i++; text.charAt(i) != c; i++) if (text.charAt(i) == '\\') i++;
      } else if (c == '(' || c == '[' || c == '{') {
        depth++;
      } else if (c == ')' || c == ']' || c == '}') {
        if (depth-- == 0) return commas;
      } else if (c == ',' && depth == 0) {
        commas++;
      }
    }
    throw new IllegalStateException("unclosed call at " + at);
  }

  /** The mod's Java sources: tests run from the project (Maven's basedir) or a folder under it. */
  private static List<Path> sources() throws IOException {
    String base = System.getProperty("basedir");
    Path dir = base != null ? Paths.get(base) : Paths.get("").toAbsolutePath();
    while (dir != null && !Files.isDirectory(dir.resolve("src/main/java/com/valderio/phone"))) dir = dir.getParent();
    assertNotNull(dir, "the mod's sources are not under the working directory; set -Dbasedir");
    try (Stream<Path> files = Files.walk(dir.resolve("src/main/java"))) {
      return files.filter(f -> f.toString().endsWith(".java")).sorted().toList();
    } catch (UncheckedIOException e) {
      throw e.getCause();
    }
  }
}
