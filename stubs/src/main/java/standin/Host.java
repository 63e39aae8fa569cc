// Stand-in host glue: the state the stand-in game shares between its server, its client and the
// stand-ins of Minecraft and Forge. Not part of the mod, kept out of its jar.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class Host {
  /** The running server, null before the world starts and after it stops. */
  public static MinecraftServer server;
  /** The server-side player of the in-process client, null when none has joined. */
  public static ServerPlayer localPlayer;
  /**
   * The game's millisecond clock (Util.getMillis): it moves 50 ms with every tick, so animations and
   * cooldowns pass as they do at 20 ticks a second, the same in a test as at the prompt.
   */
  public static long millis = System.nanoTime() / 1_000_000L;
  /** True while a client (the Minecraft instance) runs in this process. */
  public static boolean client;

  public static final EventBus MOD_BUS = new EventBus();
  public static final EventBus FORGE_BUS = new EventBus();

  /** The item registry: vanilla items and those the mod registers. */
  public static final Map<ResourceLocation, Item> ITEMS = new LinkedHashMap<>();
  /** Packets sent to players whose client is not in this process, in the order sent. */
  public static final Map<UUID, List<Object>> SENT = new HashMap<>();
  private static final Map<UUID, List<String>> MESSAGES = new HashMap<>();

  private Host() {}

  public static boolean isClient() {
    return client;
  }

  /** A system message to a player, kept in the order received (the start prints the local player's). */
  public static void message(ServerPlayer to, Component msg) {
    MESSAGES.computeIfAbsent(to.m_20148_(), k -> new ArrayList<>()).add(msg.getString());
  }

  /** Every system message text a player has received. */
  public static List<String> messages(ServerPlayer p) {
    return MESSAGES.getOrDefault(p.m_20148_(), List.of());
  }

  /** Forgets the state of the last world. */
  public static void reset() {
    server = null;
    localPlayer = null;
    SENT.clear();
    MESSAGES.clear();
  }
}
