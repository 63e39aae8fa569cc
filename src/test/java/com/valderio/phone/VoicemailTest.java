package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.net.VoicemailPacket;
import com.valderio.phone.server.Calls;
import com.valderio.phone.server.Calls.End;
import com.valderio.phone.server.Calls.State;
import com.valderio.phone.server.Clips;
import com.valderio.phone.voice.Voice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * Voicemail: leaving one after an unanswered call (job 19) and listening to, stopping and deleting
 * one (job 20). Recording needs a voice mod, which the stand-in loads only when the JVM starts with
 * {@code -Dstandin.mods=plasmovoice} (or voicechat); without it the refusal path is tested instead.
 */
class VoicemailTest {
  // The phone's page area on the stand-in's 427x240 GUI: x 159, width 108, bottom 219.
  private static final int LEFT = 159, WIDTH = 108, BOTTOM = 219;

  @AfterEach
  void hangUpAndClose() {
    for (ServerPlayer p : new ArrayList<>(Play.game().server.m_6846_().m_11314_())) {
      Play.act(p, Op.HANG_UP, "", "");
      Play.act(p, Op.VM_CANCEL, "", "");
    }
    for (int i = 0; i < 8 && !Play.screen().startsWith("(no screen)"); i++) {
      Play.run("key 256");
      Play.run("wait 5");
    }
  }

  @Test
  void job19WithoutVoiceAnUnansweredCallOffersNoVoicemail() {
    assumeFalse(Voice.installed(), "a voice mod is loaded");
    ServerPlayer bob = declinedByScreen("VmNoBob");
    assertTrue(Play.screen().contains("Declined"), Play.screen());
    assertFalse(Play.screen().contains("Voicemail"), Play.screen());
    // Asked anyway, the server records nothing and leaves the caller free.
    Play.act(Play.local(), Op.VM_START, number(bob), "");
    assertEquals(State.ENDED, PhoneClient.call.state());
    assertFalse(Calls.busy(Play.local().m_20148_()));
  }

  @Test
  void job19WithVoiceTheCallerLeavesAVoicemailFromTheEndedCall() {
    assumeTrue(Voice.installed(), "needs -Dstandin.mods=plasmovoice or voicechat");
    ServerPlayer bob = declinedByScreen("VmVoiceBob");
    tapAbove("Voicemail");
    assertEquals(State.RECORDING, PhoneClient.call.state());
    standin.Voice.speak(Play.local(), tone(20));
    Play.run("wait 2");
    tapAbove("Send");
    assertEquals(End.SENT, PhoneClient.call.end());
    VoicemailPacket got = Play.last(bob, VoicemailPacket.class);
    assertEquals(number(Play.local()), got.voicemail().number());
    assertTrue(Files.exists(file(bob.m_20148_(), got.voicemail().id())));

    // Left for someone who blocked you, it is dropped without a word.
    Play.act(bob, Op.BLOCK, number(Play.local()), "");
    Play.take(bob);
    Play.act(Play.local(), Op.VM_START, number(bob), "");
    standin.Voice.speak(Play.local(), tone(20));
    Play.act(Play.local(), Op.VM_SEND, "", "");
    assertEquals(End.SENT, PhoneClient.call.end());
    assertNull(Play.last(bob, VoicemailPacket.class));
    Play.act(bob, Op.UNBLOCK, number(Play.local()), "");
  }

  @Test
  void job20VoicemailIsPlayedStoppedMarkedHeardAndDeleted() throws IOException {
    ServerPlayer bob = phone("VmBoxBob");
    UUID me = Play.local().m_20148_();
    PhoneData data = PhoneData.get(Host.server);
    // A voicemail Bob left earlier, in the box and on disk.
    PhoneData.Voicemail vm = data.addVoicemail(me, bob.m_20148_(), number(bob), 400, 20, new ArrayList<>());
    List<Clips.Frame> frames = new ArrayList<>();
    for (int i = 0; i < 20; i++) frames.add(new Clips.Frame(i * 20, standin.Voice.encode(tone(1))));
    Clips.write(file(me, vm.id), frames);

    voicemailTab();
    String name = Numbers.pretty(number(bob));
    Play.tap(name);
    assertEquals(vm.id, PhoneClient.playing);
    assertTrue(data.voicemail(me, vm.id).heard);
    if (Voice.installed()) assertTrue(heardSoon(me), "the clip reached the listener");
    Play.tap(name);
    assertEquals(-1, PhoneClient.playing);
    hangUpAndClose();

    Play.restart();
    voicemailTab();
    assertTrue(PhoneClient.voicemails.stream().anyMatch(v -> v.id() == vm.id && v.heard()));
    // The trash shows on the hovered row; the first tap arms it, the second deletes.
    int y = at(name)[1] - 5 + 15;
    Play.run("click " + (LEFT + WIDTH - 14) + " " + y);
    Play.run("click " + (LEFT + WIDTH - 14) + " " + y);
    assertNull(PhoneData.get(Host.server).voicemail(me, vm.id));
    assertFalse(Files.exists(file(me, vm.id)));
    assertTrue(PhoneClient.voicemails.stream().noneMatch(v -> v.id() == vm.id));
  }

  // --- helpers ---

  private static ServerPlayer phone(String name) {
    ServerPlayer p = Play.player(name);
    Play.run("give " + name + " isaacphone:phone");
    Play.take(p);
    return p;
  }

  private static String number(ServerPlayer p) {
    return PhoneData.get(Host.server).numberOf(p.m_20148_());
  }

  private static Path file(UUID owner, int id) {
    return Host.server.m_129843_(LevelResource.f_78182_).resolve("data/isaacphone_voicemail")
        .resolve(owner.toString()).resolve(id + ".bin");
  }

  /** Whether voice reached that listener within a second (clips play on their own timer). */
  private static boolean heardSoon(UUID listener) {
    for (int i = 0; i < 20 && standin.Voice.heard(listener).isEmpty(); i++) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    return !standin.Voice.heard(listener).isEmpty();
  }

  /** Some frames of a plain tone, 48 kHz. */
  private static short[] tone(int frames) {
    short[] s = new short[960 * frames];
    for (int i = 0; i < s.length; i++) s[i] = (short) (6000 * Math.sin(i / 8.0));
    return s;
  }

  /** The local player calls a new player from the keypad, who declines; the call screen stays up. */
  private static ServerPlayer declinedByScreen(String name) {
    ServerPlayer bob = phone(name);
    Play.openPhone();
    Play.tap("Phone");
    Play.run("wait 5");
    tab(2);
    Play.run("type " + number(bob));
    Play.run("key 257");
    Play.run("wait 5");
    assertEquals(State.INCOMING, Play.last(bob, CallPacket.class).state());
    Play.act(bob, Op.DECLINE, "", "");
    return bob;
  }

  /** Opens the phone app on its Voicemail tab. */
  private static void voicemailTab() {
    Play.openPhone();
    Play.tap("Phone");
    Play.run("wait 5");
    tab(3);
  }

  /** Taps a tab of the phone app's tab bar (three tabs, four with Voicemail). */
  private static void tab(int i) {
    int count = PhoneClient.voicemail || !PhoneClient.voicemails.isEmpty() ? 4 : 3;
    Play.run("click " + (LEFT + WIDTH * (2 * i + 1) / (2 * count)) + " " + (BOTTOM - 14));
    Play.run("wait 5");
  }

  /** Taps the round call-screen button whose caption is this label (the caption sits under it). */
  private static void tapAbove(String label) {
    int[] p = at(label);
    Play.run("click " + (p[0] + 3 * label.length()) + " " + (p[1] - 14));
    Play.run("wait 2");
  }

  private static int[] at(String label) {
    List<String> lines = Play.run("screen");
    for (String line : lines) {
      String[] p = line.split(" ", 3);
      if (p.length == 3 && p[2].equals(label)) return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }
    throw new AssertionError("no \"" + label + "\" on the screen:\n" + String.join("\n", lines));
  }
}
