package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.net.MessagePacket;
import com.valderio.phone.net.VoicemailPacket;
import com.valderio.phone.server.Calls.End;
import com.valderio.phone.server.Calls.State;
import com.valderio.phone.server.Clips;
import com.valderio.phone.server.Notes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Voice;
import standin.Voice.Heard;

/**
 * Voice over Plasmo Voice (jobs 83-85, with the voicemail of jobs 19-20 and the voice note of job
 * 37): call voice reaches the other side only, the mic and sound modes route it, the local
 * player's client shapes a call like a phone, and clips are recorded, stored, cut at their limit
 * and replayed.
 */
class VoicePlasmoTest {
  // The phone's page area on the stand-in's 427x240 GUI.
  private static final int LEFT = 159, WIDTH = 108, BOTTOM = 219;

  @AfterEach
  void hangUpAndClose() {
    for (ServerPlayer p : new ArrayList<>(Host.server.m_6846_().m_11314_())) Play.act(p, Op.HANG_UP, "", "");
    for (int i = 0; i < 8 && !Play.screen().startsWith("(no screen)"); i++) {
      Play.run("key 256");
      Play.run("wait 5");
    }
  }

  @Test
  void job83CallVoiceReachesTheOtherSideAndNoOneElse() {
    ServerPlayer ann = phone("PvAnn"), bob = phone("PvBob"), cid = phone("PvCid");
    short[] words = tone(1000, 5, 8000);
    Play.act(ann, Op.DIAL, number(bob), "");
    // Ringing is not a line yet.
    assertEquals(0, said(ann, words, bob).size());

    Play.act(bob, Op.ANSWER, "", "");
    List<Heard> got = said(ann, words, bob);
    assertEquals(5, got.size());
    assertEquals("plasmo-direct", got.get(0).via());
    assertEquals(ann.m_20148_(), got.get(0).sender());
    assertArrayEquals(words, samples(got));
    assertEquals(5, said(bob, words, ann).size());
    // The player standing next to them, and the speaker, get nothing from the phone.
    int before = Voice.heard(ann.m_20148_()).size();
    assertEquals(0, said(ann, words, cid).size());
    assertEquals(before, Voice.heard(ann.m_20148_()).size());

    Play.act(bob, Op.HANG_UP, "", "");
    assertEquals(0, said(ann, words, bob).size());
  }

  @Test
  void routingFollowsMutedMicRoomMicRangeAndLoudspeaker() {
    ServerPlayer ann = phone("PvRouteAnn"), bob = phone("PvRouteBob");
    ServerPlayer near = Play.player("PvRouteNear"), far = Play.player("PvRouteFar");
    // Everyone joins at the spawn; Far stands just outside roomMicRange of Ann.
    far.setPos(ann.m_20185_() + PhoneConfig.ROOM_RANGE.get() + 4, ann.m_20186_(), ann.m_20189_());
    short[] words = tone(800, 3, 6000);
    live(ann, bob);

    // A muted mic sends nothing, and sound off hears nothing.
    Play.act(ann, Op.MIC, "1", "");
    assertEquals(0, said(ann, words, bob).size());
    Play.act(ann, Op.MIC, "0", "");
    Play.act(bob, Op.OUTPUT, "1", "");
    assertEquals(0, said(ann, words, bob).size());
    Play.act(bob, Op.OUTPUT, "0", "");

    // Room mic: the voices around Ann's phone go down the line, within roomMicRange only.
    Play.act(ann, Op.MIC, "2", "");
    assertEquals(3, said(ann, words, bob).size());
    List<Heard> room = said(near, words, bob);
    assertEquals(3, room.size());
    assertEquals(near.m_20148_(), room.get(0).sender());
    assertEquals(0, said(far, words, bob).size());

    // Loudspeaker: Bob hears Ann on the line and those around Bob hear her from his phone.
    Play.act(ann, Op.MIC, "0", "");
    Play.act(bob, Op.OUTPUT, "2", "");
    int bobBefore = Voice.heard(bob.m_20148_()).size();
    List<Heard> around = said(ann, words, near);
    assertEquals(3, around.size());
    assertEquals("plasmo-entity", around.get(0).via());
    assertEquals(3, Voice.heard(bob.m_20148_()).size() - bobBefore);
    assertTrue(Voice.heard(bob.m_20148_()).stream().skip(bobBefore).allMatch(h -> h.via().equals("plasmo-direct")));
    // Beyond the voice distance of Bob's phone nothing comes through.
    far.setPos(bob.m_20185_() + su.plo.voice.standin.Pv.DISTANCE + 4, bob.m_20186_(), bob.m_20189_());
    assertEquals(0, said(ann, words, far).size());
  }

  @Test
  void job84CallHeardAtTheEarSoundsLikeAPhone() {
    ServerPlayer bob = phone("PvEarBob");
    Play.run("give isaacphone:phone");
    Play.act(bob, Op.DIAL, number(Play.local()), "");
    Play.openPhone();
    press("Accept");
    assertEquals(State.LIVE, PhoneClient.call.state());

    double low = gain(bob, 100), mid = gain(bob, 1000), edge = gain(bob, 300), top = gain(bob, 3800);
    assertTrue(low < 0.2, "100 Hz at the ear: " + low);
    assertTrue(mid > 0.8 && mid < 1.6, "1 kHz at the ear: " + mid);

    // On speaker the band is narrower at the bottom and reaches higher.
    press("Earpiece");
    Play.tap("Speaker");
    Play.run("wait 2");
    assertTrue(PhoneClient.call.speaker());
    double loudEdge = gain(bob, 300), loudTop = gain(bob, 3800);
    assertTrue(loudEdge < edge * 0.8, "300 Hz ear " + edge + " speaker " + loudEdge);
    assertTrue(loudTop > top, "3.8 kHz ear " + top + " speaker " + loudTop);
  }

  @Test
  void job85VoicemailIsRecordedStoredAndPlayedToItsOwner() throws Exception {
    ServerPlayer ann = phone("PvVmAnn"), bob = phone("PvVmBob");
    Play.act(ann, Op.DIAL, number(bob), "");
    Play.act(bob, Op.DECLINE, "", "");
    assertEquals(End.DECLINED, Play.last(ann, CallPacket.class).end());

    Play.act(ann, Op.VM_START, number(bob), "");
    assertEquals(State.RECORDING, Play.last(ann, CallPacket.class).state());
    short[] words = tone(600, 25, 7000);
    Voice.speak(ann, words);
    Play.act(ann, Op.VM_SEND, "", "");
    assertEquals(End.SENT, Play.last(ann, CallPacket.class).end());
    VoicemailPacket vm = Play.last(bob, VoicemailPacket.class);
    assertNotNull(vm);
    int id = vm.voicemail().id();
    assertEquals(number(ann), vm.voicemail().number());

    // It is kept over a restart and plays back to Bob alone.
    Play.restart();
    bob = phone("PvVmBob");
    ann = Play.player("PvVmAnn");
    int annBefore = Voice.heard(ann.m_20148_()).size();
    List<Heard> back = replay(bob, Op.VM_PLAY, String.valueOf(id), "", 25);
    assertArrayEquals(words, samples(back));
    assertEquals("plasmo-direct", back.get(0).via());
    assertEquals(annBefore, Voice.heard(ann.m_20148_()).size());
    assertTrue(PhoneData.get(Host.server).voicemail(bob.m_20148_(), id).heard);
  }

  @Test
  void job37VoiceNoteIsRecordedInAChatAndReplayed() throws Exception {
    ServerPlayer ann = phone("PvNoteAnn"), bob = phone("PvNoteBob");
    Play.act(ann, Op.NOTE_START, number(bob), "");
    short[] words = tone(500, 20, 7000);
    Voice.speak(ann, words);
    Play.act(ann, Op.NOTE_SEND, "", "");
    MessagePacket note = Play.last(bob, MessagePacket.class);
    assertNotNull(note);
    assertEquals(1, note.line().kind());

    List<Heard> back = replay(bob, Op.NOTE_PLAY, number(ann), String.valueOf(note.line().id()), 20);
    assertArrayEquals(words, samples(back));
  }

  @Test
  void recordingsAreCutAtTheirTimeLimit() throws Exception {
    ServerPlayer ann = phone("PvCutAnn"), bob = phone("PvCutBob");
    int noteSeconds = PhoneConfig.NOTE_SECONDS.get();
    PhoneConfig.NOTE_SECONDS.set(1);
    try {
      // A voice note past voiceMessageSeconds sends itself, keeping one second of slack at most.
      Play.act(ann, Op.NOTE_START, number(bob), "");
      Voice.speak(ann, tone(500, 150, 7000));
      Play.take(bob);
      Play.ticks(2);
      assertNull(Play.last(bob, MessagePacket.class));
      Thread.sleep(1050);
      Play.ticks(1);
      MessagePacket note = Play.last(bob, MessagePacket.class);
      assertNotNull(note);
      PhoneData.Chat chat = PhoneData.get(Host.server).resolve(bob.m_20148_(), number(ann));
      assertEquals(100, Clips.read(Notes.file(Host.server, chat, note.line().id())).size());
    } finally {
      PhoneConfig.NOTE_SECONDS.set(noteSeconds);
    }

    // A voicemail keeps voicemailSeconds of frames plus a second of slack.
    Play.act(ann, Op.VM_START, number(bob), "");
    int limit = PhoneConfig.VOICEMAIL_SECONDS.get() * 50 + 50;
    Voice.speak(ann, tone(500, limit + 40, 7000));
    Play.act(ann, Op.VM_SEND, "", "");
    int id = Play.last(bob, VoicemailPacket.class).voicemail().id();
    assertEquals(limit, replay(bob, Op.VM_PLAY, String.valueOf(id), "", limit).size());
  }

  // --- helpers ---

  /** A joined player holding a phone, its packets so far forgotten. */
  private static ServerPlayer phone(String name) {
    ServerPlayer p = Play.player(name);
    Play.run("give " + name + " isaacphone:phone");
    Play.take(p);
    return p;
  }

  private static String number(ServerPlayer p) {
    return PhoneData.get(Host.server).numberOf(p.m_20148_());
  }

  /** A dials B and B answers. */
  private static void live(ServerPlayer a, ServerPlayer b) {
    Play.act(a, Op.DIAL, number(b), "");
    Play.act(b, Op.ANSWER, "", "");
    assertEquals(State.LIVE, Play.last(a, CallPacket.class).state());
  }

  /** The speaker says the samples; returns the frames the listener got from it meanwhile. */
  private static List<Heard> said(ServerPlayer speaker, short[] samples, ServerPlayer listener) {
    int before = Voice.heard(listener.m_20148_()).size();
    Voice.speak(speaker, samples);
    Voice.silent(speaker);
    Play.ticks(1);
    List<Heard> all = Voice.heard(listener.m_20148_());
    return all.subList(before, all.size());
  }

  /** The player asks for a clip; returns the frames it got once the clip played through. */
  private static List<Heard> replay(ServerPlayer p, Op op, String a, String b, int frames) throws InterruptedException {
    int before = Voice.heard(p.m_20148_()).size();
    Play.act(p, op, a, b);
    for (int i = 0; i < 100 && Voice.heard(p.m_20148_()).size() - before < frames; i++) Thread.sleep(20);
    Thread.sleep(60);
    List<Heard> all = Voice.heard(p.m_20148_());
    return all.subList(before, all.size());
  }

  private static short[] samples(List<Heard> frames) {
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

  /** A sine of this frequency over whole 20 ms frames. */
  private static short[] tone(double hz, int frames, int amplitude) {
    short[] out = new short[frames * Voice.FRAME];
    for (int i = 0; i < out.length; i++) out[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 48000.0));
    return out;
  }

  /**
   * The speaker says a tone to the local player; returns how loud the local client played it
   * against how loud it was said, once the filter settled.
   */
  private static double gain(ServerPlayer speaker, double hz) {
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

  /** Taps the round call-screen button whose caption is this label (the caption sits under it). */
  private static void press(String label) {
    int[] p = at(label);
    Play.run("click " + (p[0] + 3 * label.length()) + " " + (p[1] - 14));
    Play.run("wait 5");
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
