package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.net.MessagePacket;
import com.valderio.phone.net.VoicemailPacket;
import com.valderio.phone.server.Calls.State;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Voice;
import standin.Voice.Heard;

/**
 * Voice over Simple Voice Chat (jobs 83-85, with the voicemail of job 19-20 and the voice note of
 * job 37), where it differs from Plasmo Voice: calls go over static channels (none to players
 * already in one voice chat group), the loudspeaker over an entity channel, the client hook shapes
 * the call channel, and clips play back over a channel of their own.
 */
class VoiceSvcTest {
  @AfterEach
  void hangUpAndClose() {
    Voice.GROUPS.clear();
    for (ServerPlayer p : new ArrayList<>(Host.server.m_6846_().m_11314_())) Play.act(p, Op.HANG_UP, "", "");
    for (int i = 0; i < 8 && !Play.screen().startsWith("(no screen)"); i++) {
      Play.run("key 256");
      Play.run("wait 5");
    }
  }

  @Test
  void job83CallVoiceGoesOverStaticChannelsAndTheSpeakerOverAnEntityChannel() {
    ServerPlayer ann = phone("SvcAnn"), bob = phone("SvcBob"), cid = phone("SvcCid");
    short[] words = tone(1000, 4, 8000);
    Play.act(ann, Op.DIAL, number(bob), "");
    Play.act(bob, Op.ANSWER, "", "");
    List<Heard> got = said(ann, words, bob);
    assertEquals(4, got.size());
    assertEquals("svc-static", got.get(0).via());
    assertArrayEquals(words, samples(got));
    assertEquals(0, said(ann, words, cid).size());

    // Bob on speaker: Cid, next to him, hears Ann from his phone.
    Play.act(bob, Op.OUTPUT, "2", "");
    List<Heard> around = said(ann, words, cid);
    assertEquals(4, around.size());
    assertEquals("svc-entity", around.get(0).via());

    // Players in one voice chat group already hear each other: the line leaves them out.
    Play.act(bob, Op.OUTPUT, "0", "");
    Voice.GROUPS.put(ann.m_20148_(), "SvcCrew");
    Voice.GROUPS.put(bob.m_20148_(), "SvcCrew");
    assertEquals(0, said(ann, words, bob).size());
  }

  @Test
  void job84CallChannelHeardAtTheEarSoundsLikeAPhone() {
    ServerPlayer bob = phone("SvcEarBob");
    Play.run("give isaacphone:phone");
    Play.act(bob, Op.DIAL, number(Play.local()), "");
    Play.openPhone();
    press("Accept");
    assertEquals(State.LIVE, PhoneClient.call.state());
    double low = gain(bob, 100), mid = gain(bob, 1000);
    assertTrue(low < 0.2, "100 Hz at the ear: " + low);
    assertTrue(mid > 0.8 && mid < 1.6, "1 kHz at the ear: " + mid);
  }

  @Test
  void job85VoicemailAndVoiceNoteAreRecordedAndPlayedBackOnTheirOwnChannel() throws Exception {
    ServerPlayer ann = phone("SvcVmAnn"), bob = phone("SvcVmBob");
    Play.act(ann, Op.DIAL, number(bob), "");
    Play.act(bob, Op.DECLINE, "", "");
    Play.act(ann, Op.VM_START, number(bob), "");
    assertEquals(State.RECORDING, Play.last(ann, CallPacket.class).state());
    short[] words = tone(600, 15, 7000);
    Voice.speak(ann, words);
    Play.act(ann, Op.VM_SEND, "", "");
    int id = Play.last(bob, VoicemailPacket.class).voicemail().id();
    List<Heard> back = replay(bob, Op.VM_PLAY, String.valueOf(id), "", 15);
    assertArrayEquals(words, samples(back));
    assertEquals("svc-static", back.get(0).via());

    Play.act(ann, Op.NOTE_START, number(bob), "");
    Voice.speak(ann, words);
    Play.act(ann, Op.NOTE_SEND, "", "");
    int note = Play.last(bob, MessagePacket.class).line().id();
    assertArrayEquals(words, samples(replay(bob, Op.NOTE_PLAY, number(ann), String.valueOf(note), 15)));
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

  /** The speaker says the samples; returns the frames the listener got from it meanwhile. */
  private static List<Heard> said(ServerPlayer speaker, short[] samples, ServerPlayer listener) {
    int before = Voice.heard(listener.m_20148_()).size();
    Voice.speak(speaker, samples);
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
    short[] out = new short[frames.size() * Voice.FRAME];
    for (int f = 0; f < frames.size(); f++) System.arraycopy(frames.get(f).samples(), 0, out, f * Voice.FRAME, Voice.FRAME);
    return out;
  }

  private static short[] tone(double hz, int frames, int amplitude) {
    short[] out = new short[frames * Voice.FRAME];
    for (int i = 0; i < out.length; i++) out[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 48000.0));
    return out;
  }

  /** Taps the round call-screen button whose caption is this label (the caption sits under it). */
  private static void press(String label) {
    for (String line : Play.run("screen")) {
      String[] p = line.split(" ", 3);
      if (p.length == 3 && p[2].equals(label)) {
        Play.run("click " + (Integer.parseInt(p[0]) + 3 * label.length()) + " " + (Integer.parseInt(p[1]) - 14));
        Play.run("wait 5");
        return;
      }
    }
    throw new AssertionError("no \"" + label + "\" on the screen:\n" + Play.screen());
  }

  /** How loud the local client played a tone the speaker said, against how loud it was said. */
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
}
