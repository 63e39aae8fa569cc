package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.ui.Page;
import com.valderio.phone.client.ui.PhoneScreen;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.server.Calls.State;
import com.valderio.phone.server.Messaging;
import com.valderio.phone.server.Services;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import standin.Game;
import standin.Host;
import standin.Voice;
import standin.Voice.Heard;

/**
 * The stand-in game every test plays in: booted once per test run, in-process, the way the start
 * boots it, with the local player joined. Other players join by name and act through their own
 * packets. Below the game itself: the helpers the test classes share.
 */
public final class Play {
  /** The phone's page area on the stand-in's 427x240 GUI: left edge, top, width, bottom. */
  public static final int LEFT = 159, TOP = 24, WIDTH = 108, BOTTOM = 219;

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

  // --- players and their data ---

  /** The world's phone data, as saved and loaded with it. */
  public static PhoneData data() {
    return PhoneData.get(Host.server);
  }

  /** The player's phone number. */
  public static String number(ServerPlayer p) {
    return data().numberOf(p.m_20148_());
  }

  /** A joined player holding a phone, its packets so far forgotten. */
  public static ServerPlayer phone(String name) {
    ServerPlayer p = player(name);
    run("give " + name + " isaacphone:phone");
    take(p);
    return p;
  }

  /** A joined player put in the phone admins by the operator's command, its packets so far forgotten. */
  public static ServerPlayer admin(String name) {
    ServerPlayer p = player(name);
    run("/phone admin add " + name);
    take(p);
    return p;
  }

  /** A 7-digit number no player and no service line holds. */
  public static String free() {
    for (int n = 5550300; ; n++) {
      String s = String.valueOf(n);
      if (data().owner(s) == null && Services.find(s) == null) return s;
    }
  }

  /**
   * Dev's spam-guard bucket counts real time and other classes spend it too: a test that has Dev
   * send calls this first to start with a full one, as on joining.
   */
  public static void fullBucket() {
    Messaging.forget(local().m_20148_());
  }

  // --- the screen ---

  /** Where the first (or last) string showing exactly this label is drawn: x, y. */
  public static int[] at(String label, boolean last) {
    List<String> lines = run("screen");
    int[] found = null;
    for (String line : lines) {
      String[] p = line.split(" ", 3);
      if (p.length == 3 && p[2].equals(label)) {
        found = new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
        if (!last) return found;
      }
    }
    if (found != null) return found;
    throw new AssertionError("no \"" + label + "\" on the screen:\n" + String.join("\n", lines));
  }

  /** Where the first string showing exactly this label is drawn: x, y. */
  public static int[] at(String label) {
    return at(label, false);
  }

  /** Clicks the last string on the screen that reads the label (the dock is drawn after the page). */
  public static void tapLast(String label) {
    int[] p = at(label, true);
    run("click " + (p[0] + 2) + " " + (p[1] + 3));
  }

  /** Taps the label and lets 10 ticks pass. */
  public static void tapWait(String label) {
    tap(label);
    run("wait 10");
  }

  /** Taps the label once the page has settled (a page slide holds input for a few ticks). */
  public static void tapSettled(String label) {
    run("wait 4");
    tap(label);
    ticks(1);
  }

  /** Clicks a point once the page has settled, then one tick. */
  public static void clickSettled(int x, int y) {
    run("wait 4");
    run("click " + x + " " + y);
    ticks(1);
  }

  /** Clicks a point on the open screen; returns what the game printed (chat lines among them). */
  public static List<String> click(int x, int y) {
    return run("click " + x + " " + y);
  }

  /** Taps the round call-screen button whose caption is this label (the caption sits under it). */
  public static void press(String label) {
    int[] p = at(label);
    run("click " + (p[0] + 3 * label.length()) + " " + (p[1] - 14));
    run("wait 5");
  }

  /** The page open on the phone. */
  public static Page page() {
    return ((PhoneScreen) game().mc.f_91080_).page();
  }

  /** Whether the phone is open on a page of that type, a tick on. */
  public static boolean onPage(Class<?> type) {
    run("wait 1");
    return game().mc.f_91080_ instanceof PhoneScreen s && type.isInstance(s.page());
  }

  /** The open page's box on the screen: x, y, w, h. */
  public static int[] box() {
    int[] out = new int[4];
    String[] names = {"x", "y", "w", "h"};
    try {
      for (int i = 0; i < 4; i++) {
        var f = Page.class.getDeclaredField(names[i]);
        f.setAccessible(true);
        out[i] = f.getInt(page());
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    return out;
  }

  /** Scrolls the open page to its end with the mouse wheel. */
  public static void scrollDown() {
    int[] b = box();
    run("scroll " + (b[0] + b[2] / 2) + " " + (b[1] + 100) + " -20");
    run("wait 5");
  }

  /** From the home screen, swipes to the app library. */
  public static void library() {
    run("scroll 200 200 -1");
    run("wait 10");
  }

  /** Presses Escape (a few ticks apart, as pages slide) until the phone is shut. */
  public static void closePhone() {
    for (int i = 0; i < 10 && game().mc.f_91080_ != null; i++) {
      run("wait 4");
      run("key 256");
    }
    run("wait 2");
    assertNull(game().mc.f_91080_);
  }

  /** Ticks, letting workers run, until the condition holds (within about 3 s). */
  public static void until(BooleanSupplier done) {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      ticks(1);
      sleep(10);
    }
    assertTrue(done.getAsBoolean(), "timed out:\n" + screen());
  }

  /** Waits that long in real time. */
  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** A PNG of that size with a diagonal of coloured pixels. */
  public static byte[] png(int w, int h) throws IOException {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    for (int x = 0; x < w; x++) image.setRGB(x, x % h, 0xFF000000 | x * 0x10305);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  // --- calls ---

  /** Every online player hangs up and drops any voicemail it is recording. */
  public static void hangUpAll() {
    for (ServerPlayer p : new ArrayList<>(Host.server.m_6846_().m_11314_())) {
      act(p, Op.HANG_UP, "", "");
      act(p, Op.VM_CANCEL, "", "");
    }
  }

  /**
   * Opens the phone app on a tab of its tab bar: 0 recents, 1 contacts, 2 the keypad, 3 voicemail
   * (shown only while voicemail is on or holds something).
   */
  public static void phoneApp(int tab) {
    openPhone();
    tap("Phone");
    run("wait 5");
    int count = PhoneClient.voicemail || !PhoneClient.voicemails.isEmpty() ? 4 : 3;
    run("click " + (LEFT + WIDTH * (2 * tab + 1) / (2 * count)) + " " + (BOTTOM - 14));
    run("wait 5");
  }

  /** A new joined player with a phone calls the local player, who holds a phone (still shut). */
  public static ServerPlayer ringDev(String name) {
    ServerPlayer p = phone(name);
    run("give isaacphone:phone");
    act(p, Op.DIAL, number(local()), "");
    return p;
  }

  /** The local player in a live call with a new joined player, on the call screen. */
  public static ServerPlayer live(String name) {
    ServerPlayer p = ringDev(name);
    openPhone();
    press("Accept");
    assertEquals(State.LIVE, PhoneClient.call.state());
    take(p);
    return p;
  }

  /** The local player calls a new player from the keypad, who declines; the call screen stays up. */
  public static ServerPlayer declinedByScreen(String name) {
    ServerPlayer bob = phone(name);
    phoneApp(2);
    run("type " + number(bob));
    run("key 257");
    run("wait 5");
    assertEquals(State.INCOMING, last(bob, CallPacket.class).state());
    act(bob, Op.DECLINE, "", "");
    return bob;
  }

  /** Where a voicemail's clip is kept in the world. */
  public static Path voicemailFile(UUID owner, int id) {
    return Host.server.m_129843_(LevelResource.f_78182_).resolve("data/isaacphone_voicemail")
        .resolve(owner.toString()).resolve(id + ".bin");
  }

  // --- voice (with a voice mod loaded) ---

  /** A sine of this frequency over whole 20 ms frames. */
  public static short[] tone(double hz, int frames, int amplitude) {
    short[] out = new short[frames * Voice.FRAME];
    for (int i = 0; i < out.length; i++) out[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 48000.0));
    return out;
  }

  /** The speaker says the samples; returns the frames the listener got from it meanwhile. */
  public static List<Heard> said(ServerPlayer speaker, short[] samples, ServerPlayer listener) {
    int before = Voice.heard(listener.m_20148_()).size();
    Voice.speak(speaker, samples);
    Voice.silent(speaker);
    ticks(1);
    List<Heard> all = Voice.heard(listener.m_20148_());
    return all.subList(before, all.size());
  }

  /** The player asks for a clip; returns the frames it got once the clip played through. */
  public static List<Heard> replay(ServerPlayer p, Op op, String a, String b, int frames) throws InterruptedException {
    int before = Voice.heard(p.m_20148_()).size();
    act(p, op, a, b);
    for (int i = 0; i < 100 && Voice.heard(p.m_20148_()).size() - before < frames; i++) Thread.sleep(20);
    Thread.sleep(60);
    List<Heard> all = Voice.heard(p.m_20148_());
    return all.subList(before, all.size());
  }

  /** The frames' samples, one after another. */
  public static short[] samples(List<Heard> frames) {
    int n = 0;
    for (Heard h : frames) n += h.samples().length;
    short[] out = new short[n];
    int at = 0;
    for (Heard h : frames) {
      short[] s = h.samples();
      System.arraycopy(s, 0, out, at, s.length);
      at += s.length;
    }
    return out;
  }

  /**
   * The speaker says a tone to the local player; returns how loud the local client played it
   * against how loud it was said, once the filter settled.
   */
  public static double gain(ServerPlayer speaker, double hz) {
    int before = Voice.played().size();
    short[] said = tone(hz, 12, 8000);
    Voice.speak(speaker, said);
    List<Voice.Played> played = Voice.played();
    assertEquals(12, played.size() - before, "frames played");
    double in = 0, out = 0;
    for (int f = 6; f < 12; f++) {
      short[] p = played.get(before + f).samples();
      for (int i = 0; i < p.length; i++) {
        out += (double) p[i] * p[i];
        double s = said[f * Voice.FRAME + i];
        in += s * s;
      }
    }
    return Math.sqrt(out / in);
  }
}
