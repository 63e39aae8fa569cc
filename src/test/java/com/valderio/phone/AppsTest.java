package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.SavedPins;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.AppSavePacket;
import com.valderio.phone.net.AppsPacket;
import com.valderio.phone.net.Net;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * The map with pins (saved pins in pins.json), the waypoint arrow, the weather forecast, the clock
 * (alarms at game time, timer, stopwatch), server-defined apps and their command buttons, and the
 * home app list showing Games only while the server allows games, with the invite badge.
 */
class AppsTest {
  @Test
  void homeShowsGamesOnlyWhileTheServerAllowsThemWithTheInviteBadge() {
    ServerPlayer mia = Play.phone("A14Mia");
    Play.openPhone();
    try {
      Play.act(mia, Op.GAME_INVITE, Play.number(Play.local()), "0");
      Play.library();
      assertEquals("1", badge("Games"));

      admin(true);
      Play.act(Play.local(), Op.ADMIN_SET, "allowGames", "false");
      Play.run("wait 20");
      assertFalse(phone().contains(" Games"));
      Play.act(Play.local(), Op.ADMIN_SET, "allowGames", "true");
      Play.run("wait 5");
      // Back, with the invite dropped while games were off.
      assertTrue(phone().contains(" Games"));
      assertEquals(null, badge("Games"));
    } finally {
      PhoneConfig.GAMES.set(true);
      admin(false);
      Play.closePhone();
    }
  }

  @Test
  void weatherPageShowsTheForecastOfTheLevelsTimers() {
    var level = Play.local().m_284548_().levelData();
    level.setClearWeatherTime(0);
    level.setRaining(false);
    level.setThundering(false);
    level.setRainTime(6000);
    level.setThunderTime(40000);
    Play.openPhone();
    try {
      Play.library();
      Play.tapWait("Weather");
      String shown = Play.screen();
      assertTrue(shown.contains(" Clear"), shown);
      assertTrue(shown.contains(" Rain in"), shown);
      // The report counts down from when it came.
      long since = Minecraft.m_91087_().f_91073_.m_46467_() - PhoneClient.weatherAt;
      assertEquals(level.m_6531_(), PhoneClient.weather.rain() - since, 1);

      // A storm now, clearing later: the page follows the next report.
      level.setRaining(true);
      level.setThundering(true);
      level.setRainTime(3000);
      level.setThunderTime(2000);
      Play.run("wait 100");
      shown = Play.screen();
      assertTrue(shown.contains(" Storm"), shown);
      assertTrue(shown.contains(" Rain in") && shown.contains(" Clears i"), shown);
    } finally {
      level.setRaining(false);
      level.setThundering(false);
      Play.closePhone();
    }
  }

  @Test
  void anAlarmRingsWhenTheGameClockPassesIt() {
    ServerPlayer me = Play.local();
    // Noon, well clear of the alarm.
    me.m_284548_().levelData().setDayTime(6000);
    Play.openPhone();
    Play.library();
    Play.tapWait("Clock");
    Play.tapWait("New alarm");
    Play.tapWait("Save");
    assertTrue(Play.screen().contains(" Every day"));
    Play.closePhone();
    // 05:58 on the game clock; the alarm is set for 06:00.
    me.m_284548_().levelData().setDayTime(23_970);
    Play.run("wait 10");
    assertFalse(Play.screen().contains(" Alarm"));
    Play.run("wait 40");
    assertTrue(Play.screen().contains(" Alarm"), Play.screen());
    assertTrue(Play.screen().contains(" 06:00"), Play.screen());

    // Delete it again.
    Play.openPhone();
    Play.library();
    Play.tapWait("Clock");
    Play.tapWait("Every day");
    Play.tapWait("Delete");
    assertTrue(Play.screen().contains(" No alarms"));
    Play.closePhone();
  }

  @Test
  void theTimerRingsWhenItRunsOutAndTheStopwatchKeepsLaps() {
    Play.openPhone();
    Play.library();
    Play.tapWait("Clock");
    Play.tapWait("Stopwatch");
    Play.tapWait("Start");
    Play.run("wait 40");
    Play.tapWait("Lap");
    String laps = Play.screen();
    assertTrue(laps.contains(" Lap 1"), laps);
    assertTrue(laps.contains(" 00:02."), laps);
    Play.tapWait("Stop");
    Play.tapWait("Reset");
    assertFalse(Play.screen().contains(" Lap 1"));

    Play.tapWait("Timer");
    Play.tapWait("1 min");
    Play.tapWait("Start");
    Play.closePhone();
    Play.run("wait 1150");
    assertFalse(Play.screen().contains(" Time's up"));
    Play.run("wait 60");
    assertTrue(Play.screen().contains(" Time's up"), Play.screen());
  }

  @Test
  void mapShowsAContactsPlaceTheArrowLeadsThereAndSavedPinsAreKept() throws Exception {
    ServerPlayer zed = Play.phone("A14Zed");
    ServerPlayer me = Play.local();
    // Dev walks here; other classes count on Dev standing where it was (near those who ring it).
    double[] was = {me.m_20185_(), me.m_20186_(), me.m_20189_()};
    me.setPos(0, 64, 0);
    zed.setPos(20, 64, -12);
    Play.act(zed, Op.SHARE_PLACE, Play.number(me), "");
    Play.openPhone();
    try {
      Play.library();
      Play.tapWait("Maps");
      String initial = Numbers.pretty(Play.number(zed)).substring(0, 1);
      Play.tapWait(initial);
      Play.tapWait("Go");
      Play.closePhone();
      // 20.5 east and 11.5 north of (0, 64, 0).
      assertTrue(Play.screen().contains(" 24 m"), Play.screen());
      me.setPos(19, 64, -11);
      Play.run("wait 2");
      assertTrue(Play.screen().contains(" You have arrived"), Play.screen());
      assertFalse(Play.screen().lines().anyMatch(l -> l.matches(".* \\d+ m")), Play.screen());

      // Drop a pin on the ground below the player and save it by name.
      Play.openPhone();
      Play.library();
      Play.tapWait("Maps");
      int[] ground = ground();
      Play.run("click " + ground[0] + " " + ground[1]);
      Play.run("wait 5");
      Play.tapWait("Save pin");
      for (int i = 0; i < 24; i++) Play.run("key 259");
      Play.run("type Camp14");
      Play.run("key 257");
      Play.run("wait 10");
      Path file = Minecraft.m_91087_().f_91069_.toPath().resolve("isaacphone/pins.json");
      assertTrue(Files.readString(file).contains("Camp14"));

      // A client started anew reads its pins back from the file.
      SavedPins.reset();
      Play.run("key 256");
      Play.run("wait 10");
      Play.tapWait("Maps");
      Play.run("click " + ground[0] + " " + ground[1]);
      Play.run("wait 5");
      assertTrue(Play.screen().contains(" Camp14"));
      // The label runs wider than its narrow button in the stand-in's font: tap the button itself.
      String[] remove = Play.screen().lines().filter(l -> l.endsWith(" Remove pin")).findFirst().orElseThrow().split(" ");
      Play.run("click " + (Play.box()[0] + Play.box()[2] - 16) + " " + (Integer.parseInt(remove[1]) + 3));
      Play.run("wait 5");
      assertFalse(Files.readString(file).contains("Camp14"));
    } finally {
      Play.closePhone();
      me.setPos(was[0], was[1], was[2]);
    }
  }

  @Test
  void aServerAppShowsOnTheHomeScreenAndItsButtonsRunAsThePlayer() {
    admin(true);
    Play.openPhone();
    try {
      Net.toServer(new AppSavePacket(new AppsPacket.Entry(-1, "Kiosk", 3, 2, "Welcome", "Ask the kiosk", List.of(
          new AppsPacket.Button("Who am I", 0, "/phone number"),
          new AppsPacket.Button("Look me up", 1, "phone lookup {player}"),
          new AppsPacket.Button("Peek", 0, "phone lookup {player}")))));
      Play.run("wait 2");
      Play.library();
      Play.tapWait("Kiosk");
      assertTrue(Play.screen().contains(" Ask the kiosk"));
      int before = Host.messages(Play.local()).size();
      Play.tapWait("Who am I");
      List<String> said = Host.messages(Play.local());
      assertEquals(before + 1, said.size());
      assertEquals("Your number is " + Numbers.pretty(Play.number(Play.local())), said.get(before));
      int id = PhoneClient.serverApps.stream().filter(e -> e.name().equals("Kiosk")).findFirst().get().id();

      // A level-0 player: kind 1 runs at level 2, kind 0 with the player's own level.
      ServerPlayer una = Play.player("A14Una"), vic = Play.player("A14Vic");
      Play.act(una, Op.APP_RUN, "" + id, "1");
      assertTrue(Host.messages(una).contains("A14Una has the number " + Numbers.pretty(Play.number(una))),
          Host.messages(una).toString());
      Play.act(vic, Op.APP_RUN, "" + id, "2");
      assertFalse(Host.messages(vic).stream().anyMatch(m -> m.contains("has the number")));
      Play.act(Play.local(), Op.APP_DELETE, "" + id, "");
    } finally {
      admin(false);
      Play.closePhone();
    }
  }

  // ---- helpers --------------------------------------------------------

  /** The local player joins or leaves the phone admins, by command as an operator would. */
  private static void admin(boolean on) {
    Play.run(on ? "/phone admin add Dev" : "/phone admin remove Dev");
  }

  /** The badge drawn on an app tile: a short string up and to the right of the tile's label. */
  private static String badge(String app) {
    List<String[]> lines = phone().lines().map(l -> l.split(" ", 3)).filter(p -> p.length == 3).toList();
    for (String[] label : lines) {
      if (!label[2].equals(app)) continue;
      int lx = Integer.parseInt(label[0]), ly = Integer.parseInt(label[1]);
      for (String[] p : lines) {
        int dx = Integer.parseInt(p[0]) - lx, dy = ly - Integer.parseInt(p[1]);
        if (p[2].matches("\\d+") && dx > 0 && dx < 30 && dy > 0 && dy < 30) return p[2];
      }
      return null;
    }
    throw new AssertionError("no " + app + " tile");
  }

  /** The strings drawn on the phone's page, leaving out the HUD and the toasts. */
  private static String phone() {
    int[] b = Play.box();
    return Play.screen().lines().filter(l -> {
      String[] p = l.split(" ", 3);
      return p.length == 3 && p[0].matches("\\d+") && Integer.parseInt(p[0]) >= b[0] && Integer.parseInt(p[0]) < b[0] + b[2];
    }).collect(Collectors.joining("\n", "\n", ""));
  }

  /** A spot on the map 8 blocks south of the player, clear of the pins and the card. */
  private static int[] ground() {
    int[] b = Play.box();
    // The map fills the page under its 20 px header and runs 10 px past the bottom; 2 px a block.
    return new int[] {b[0] + b[2] / 2, (b[1] + 20 + b[1] + b[3] + 10) / 2 + 16};
  }
}
