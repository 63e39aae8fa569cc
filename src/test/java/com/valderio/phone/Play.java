package com.valderio.phone;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.Net;

import net.minecraft.server.level.ServerPlayer;

import standin.Game;
import standin.Host;

/**
 * The stand-in game every test plays in: booted once per test run, in-process, the way the start
 * boots it, with the local player joined. Other players join by name and act through their own
 * packets.
 */
public final class Play {
  private static Path dir;
  private static Game game;

  private Play() {}

  public static synchronized Game game() {
    if (game == null) {
      try {
        dir = Files.createTempDirectory("isaacphone");
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      game = Game.start(dir);
    }
    return game;
  }

  /** Stops the world, saving it, and starts it again from its folder. */
  public static Game restart() {
    game().stop();
    game = Game.start(dir);
    return game;
  }

  /** Runs one typed line, as at the start's prompt; returns what it printed. */
  public static List<String> run(String line) {
    return game().run(line);
  }

  /** The strings the open screen draws now. */
  public static String screen() {
    return String.join("\n", run("screen"));
  }

  /**
   * Clicks the first string on the open screen that shows the label (whole, or cut short with
   * "..."), as a player clicks it.
   */
  public static List<String> tap(String label) {
    for (String line : run("screen")) {
      String[] p = line.split(" ", 3);
      if (p.length == 3 && (p[2].equals(label)
          || p[2].endsWith("...") && p[2].length() > 3 && label.startsWith(p[2].substring(0, p[2].length() - 3)))) {
        return run("click " + (Integer.parseInt(p[0]) + 2) + " " + (Integer.parseInt(p[1]) + 3));
      }
    }
    throw new AssertionError("no \"" + label + "\" on the screen:\n" + screen());
  }

  /** Gives the local player a phone and opens it with the item, as a player does. */
  public static void openPhone() {
    run("give isaacphone:phone");
    run("use");
    run("wait 10");
  }

  public static ServerPlayer local() {
    game();
    return Host.localPlayer;
  }

  /** The online player of that name, joining it first if needed. */
  public static ServerPlayer player(String name) {
    try {
      return game().player(name);
    } catch (IllegalArgumentException e) {
      return game.join(name);
    }
  }

  /** A phone action as that player's client sends it, then one tick. */
  public static void act(ServerPlayer p, ActionPacket.Op op, String a, String b) {
    Net.CHANNEL.receive(p, new ActionPacket(op, a, b));
    game().tick();
  }

  /** The packets sent to a player with no client here, oldest first; the list is then emptied. */
  public static List<Object> take(ServerPlayer p) {
    List<Object> got = Host.SENT.getOrDefault(p.m_20148_(), new ArrayList<>());
    List<Object> copy = new ArrayList<>(got);
    got.clear();
    return copy;
  }

  /** The newest packet of a type sent to a player with no client here, or null. */
  public static <T> T last(ServerPlayer p, Class<T> type) {
    List<Object> got = Host.SENT.getOrDefault(p.m_20148_(), List.of());
    for (int i = got.size() - 1; i >= 0; i--) {
      if (type.isInstance(got.get(i))) return type.cast(got.get(i));
    }
    return null;
  }

  /** Ticks the game n times. */
  public static void ticks(int n) {
    for (int i = 0; i < n; i++) game().tick();
  }
}
