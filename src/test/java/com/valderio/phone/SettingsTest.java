package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalTime;
import java.util.List;
import java.util.UUID;

import com.valderio.phone.client.ClientConfig;
import com.valderio.phone.client.PhoneLang;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.HelloPacket;
import com.valderio.phone.net.RingPacket;
import com.valderio.phone.net.SyncPacket;
import com.valderio.phone.voice.Voice;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Loader;

/**
 * Settings and configuration: the personal settings page, the do-not-disturb schedule, the add-on
 * hooks the example add-on leaves out, the server config and the client config.
 */
class SettingsTest {
  @AfterEach
  void closePhoneAndResetClientConfig() {
    Play.closePhone();
    for (ForgeConfigSpec.ConfigValue<?> v : ClientConfig.SPEC.values()) reset(v);
    // And in its file, which a restart reads.
    ClientConfig.SPEC.save();
  }

  @Test
  void personalSettingsCopyTheNumberAndWriteTheClientConfig() {
    settings();
    Play.tap("My number");
    assertEquals(Numbers.pretty(Play.number(Play.local())),
        Play.game().mc.f_91068_.clipboard);

    // The ringtone cycles 0, 1, 2 and back to 0.
    Play.tap("Ringtone");
    assertEquals(1, ClientConfig.RINGTONE.get());
    assertTrue(Play.screen().contains("Chime"));
    Play.tap("Ringtone");
    Play.tap("Ringtone");
    assertEquals(0, ClientConfig.RINGTONE.get());

    Play.tap("Realistic calls");
    assertFalse(ClientConfig.REALISTIC.get());
    Play.tap("Language");
    assertEquals("th_th", ClientConfig.LANGUAGE.get());
    Play.tap("Language");
    assertEquals("auto", ClientConfig.LANGUAGE.get());
    // With the long value shown the label is cut short: the value takes the tap too.
    Play.tap("Follow the game");
    assertEquals("en_us", ClientConfig.LANGUAGE.get());

    Play.scrollDown();
    Play.tap("Silent");
    assertTrue(ClientConfig.SILENT.get());
    Play.tap("Pop-ups");
    assertFalse(ClientConfig.POPUPS.get());
  }

  @Test
  void aSwitchSetOnTheSettingsPageIsKeptInTheClientFileOverARestart() {
    settings();
    Play.scrollDown();
    Play.tap("Silent");
    Play.restart();
    assertTrue(ClientConfig.SILENT.get());
  }

  @Test
  void dndScheduleSetOnItsPageMutesTheRingExceptForFavourites() throws InterruptedException {
    ServerPlayer plain = Play.phone("T9bPlain"), fav = Play.phone("T9bFav");
    String mine = Play.number(Play.local());
    String favNumber = Play.number(fav);
    Play.run("give isaacphone:phone");
    Play.act(Play.local(), Op.SAVE, favNumber, "Fav");
    Play.act(Play.local(), Op.FAVORITE, favNumber, "");
    try {
      dndSchedule(plain, fav, mine);
    } finally {
      Play.act(Play.local(), Op.DELETE, favNumber, "");
    }
  }

  private static void dndSchedule(ServerPlayer plain, ServerPlayer fav, String mine) throws InterruptedException {
    // Without the schedule any call rings, and players nearby hear it.
    assertTrue(rings(plain, mine));

    settings();
    Play.scrollDown();
    Play.tapWait("Do not disturb");
    Play.tap("Scheduled");
    assertTrue(ClientConfig.DND.get());
    // "To" steps back past midnight: 07:00 less 15 half hours is 23:30.
    step("To", -15);
    assertEquals(23 * 60 + 30, ClientConfig.DND_TO.get());
    // The half hour around now: From down to it, To up to its end (kept clear of its last seconds).
    while (LocalTime.now().getMinute() % 30 == 29 && LocalTime.now().getSecond() >= 50) Thread.sleep(1000);
    int now = LocalTime.now().getHour() * 60 + LocalTime.now().getMinute();
    int from = now / 30 * 30;
    step("From", -Math.floorMod(22 * 60 - from, 24 * 60) / 30);
    step("To", Math.floorMod(from + 30 - (23 * 60 + 30), 24 * 60) / 30);
    assertEquals(from, ClientConfig.DND_FROM.get());
    assertEquals((from + 30) % (24 * 60), ClientConfig.DND_TO.get());
    assertTrue(Play.screen().contains("Do not disturb is on"));
    Play.closePhone();

    assertFalse(rings(plain, mine));
    assertTrue(rings(fav, mine));
  }

  @Test
  void addOnTranslationPrefixAndVoiceBackendAreTakenIn() {
    // Keys outside the phone's own prefix come from the phone's tables once an add-on names them.
    assertFalse(PhoneLang.has("en_us", "item.isaacphone.phone"));
    PhoneLang.prefix("item.isaacphone");
    assertTrue(PhoneLang.has("en_us", "item.isaacphone.phone"));
    assertEquals("Phone", PhoneLang.tr("en_us", "item.isaacphone.phone").getString());

    Voice.Backend backend = new Voice.Backend() {
      public boolean ready(UUID listener) { return true; }
      public void drop(UUID listener) {}
      public boolean play(UUID listener, byte[] opus, long sequence) { return true; }
      public void stop(UUID listener, long sequence) {}
    };
    boolean before = Voice.installed();
    Voice.backend(backend);
    try {
      // A phone that logs in now is told the server has voice.
      assertTrue(Play.last(Play.player("T9bVoice"), HelloPacket.class).voice());
    } finally {
      Voice.remove(backend);
    }
    assertEquals(before, Voice.installed());
  }

  @Test
  void serverConfigIsEditedLiveWithinItsRangeAndAReloadRefreshesEveryone() {
    ModConfig server = config(ModConfig.Type.SERVER);
    assertSame(PhoneConfig.SPEC, server.getSpec());
    ServerPlayer adm = Play.phone("T9bAdm"), obs = Play.phone("T9bObs");
    try {
      Play.run("/phone admin add T9bAdm");
      assertTrue(Play.last(adm, HelloPacket.class).admin());
      assertFalse(Play.last(obs, HelloPacket.class).admin());

      // A value past its range is held to the range and reaches every phone at once.
      Play.act(adm, Op.ADMIN_SET, "videoFps", "99");
      assertEquals(15, PhoneConfig.VIDEO_FPS.get());
      assertEquals(15, Play.last(obs, HelloPacket.class).videoFps());

      // The file reloaded: everyone gets a hello and a full sync; the client file is not the server's.
      Play.take(obs);
      Host.MOD_BUS.dispatch(new ModConfigEvent.Reloading(config(ModConfig.Type.CLIENT)));
      Play.ticks(2);
      assertTrue(Play.take(obs).isEmpty());
      Host.MOD_BUS.dispatch(new ModConfigEvent.Reloading(server));
      Play.ticks(2);
      List<Object> got = Play.take(obs);
      assertTrue(got.stream().anyMatch(p -> p instanceof HelloPacket), got.toString());
      assertTrue(got.stream().anyMatch(p -> p instanceof SyncPacket), got.toString());
    } finally {
      Play.act(adm, Op.ADMIN_SET, "videoFps", "6");
      Play.run("/phone admin remove T9bAdm");
    }
    assertEquals(6, PhoneConfig.VIDEO_FPS.get());
    assertFalse(Play.last(adm, HelloPacket.class).admin());
  }

  @Test
  void clientConfigIsRegisteredAndAHandEditedFileFallsBackToValidValues() {
    assertSame(ClientConfig.SPEC, config(ModConfig.Type.CLIENT).getSpec());
    ClientConfig.LANGUAGE.set("fr_fr");
    ClientConfig.DND_FROM.set(2000);
    ClientConfig.RINGTONE.set(2);
    ClientConfig.ALARMS.set(List.of("0730", "7:30", "-2200"));
    ClientConfig.SPEC.correct();
    assertEquals("en_us", ClientConfig.LANGUAGE.get());
    assertEquals(22 * 60, ClientConfig.DND_FROM.get());
    assertEquals(2, ClientConfig.RINGTONE.get());
    assertEquals(List.of("0730", "-2200"), ClientConfig.ALARMS.get());
  }

  // --- helpers ---

  /** Opens the phone on the Settings page. */
  private static void settings() {
    Play.openPhone();
    Play.tapLast("Settings");
    Play.run("wait 5");
  }

  /** Taps the arrow beside a time on the do-not-disturb page: left for negative steps, right for positive. */
  private static void step(String row, int times) {
    String[] time = null;
    String[] lines = Play.screen().split("\n");
    for (int i = 0; i < lines.length - 1; i++) {
      String[] p = lines[i].split(" ", 3);
      if (p.length == 3 && p[2].equals(row)) time = lines[i + 1].split(" ", 3);
    }
    assertNotNull(time, row);
    int tx = Integer.parseInt(time[0]), ty = Integer.parseInt(time[1]) + 3;
    int x = times < 0 ? tx - 11 : tx + 36;
    for (int i = 0; i < Math.abs(times); i++) Play.run("click " + x + " " + ty);
  }

  /** Whether the local player's phone rings (a ring the caller, standing close, hears) when called. */
  private static boolean rings(ServerPlayer caller, String number) {
    Play.take(caller);
    Play.act(caller, Op.DIAL, number, "");
    Play.ticks(40);
    boolean heard = Play.last(caller, RingPacket.class) != null;
    Play.act(caller, Op.HANG_UP, "", "");
    Play.ticks(5);
    Play.closePhone();
    return heard;
  }

  private static ModConfig config(ModConfig.Type type) {
    for (ModConfig c : Loader.configs()) if (c.getType() == type && c.getModId().equals(IsaacPhone.MODID)) return c;
    throw new AssertionError("no " + type + " config");
  }

  @SuppressWarnings("unchecked")
  private static <T> void reset(ForgeConfigSpec.ConfigValue<T> v) {
    v.set(v.getDefault());
  }
}
