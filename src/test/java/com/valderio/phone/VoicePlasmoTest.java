package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valderio.phone.client.CallSound;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.net.LinePacket;
import com.valderio.phone.net.MessagePacket;
import com.valderio.phone.net.TalkPacket;
import com.valderio.phone.net.VoicemailPacket;
import com.valderio.phone.server.Calls.End;
import com.valderio.phone.server.Calls.State;
import com.valderio.phone.server.Clips;
import com.valderio.phone.server.Notes;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

import standin.Host;
import standin.Voice;
import standin.Voice.Heard;
import su.plo.voice.proto.data.audio.source.DirectSourceInfo;
import su.plo.voice.standin.Pv;

/**
 * Voice over Plasmo Voice (with who talks and who is near in a call, the voicemail and the voice
 * note): call voice reaches the other side only, the mic and sound modes route it, the local
 * player's client shapes a call like a phone, and clips are recorded, stored, cut at their limit
 * and replayed.
 */
class VoicePlasmoTest {
  @AfterEach
  void hangUpAndClose() {
    Play.hangUpAll();
    Play.closePhone();
  }

  @Test
  void callVoiceReachesTheOtherSideAndNoOneElse() {
    ServerPlayer ann = Play.phone("PvAnn"), bob = Play.phone("PvBob"), cid = Play.phone("PvCid");
    short[] words = Play.tone(1000, 5, 8000);
    Play.act(ann, Op.DIAL, Play.number(bob), "");
    // Ringing is not a line yet.
    assertEquals(0, Play.said(ann, words, bob).size());

    Play.act(bob, Op.ANSWER, "", "");
    List<Heard> got = Play.said(ann, words, bob);
    assertEquals(5, got.size());
    assertEquals("plasmo-direct", got.get(0).via());
    assertEquals(ann.m_20148_(), got.get(0).sender());
    assertArrayEquals(words, Play.samples(got));
    assertEquals(5, Play.said(bob, words, ann).size());
    // The player standing next to them, and the speaker, get nothing from the phone.
    int before = Voice.heard(ann.m_20148_()).size();
    assertEquals(0, Play.said(ann, words, cid).size());
    assertEquals(before, Voice.heard(ann.m_20148_()).size());

    Play.act(bob, Op.HANG_UP, "", "");
    assertEquals(0, Play.said(ann, words, bob).size());
  }

  @Test
  void routingFollowsMutedMicRoomMicRangeAndLoudspeaker() {
    ServerPlayer ann = Play.phone("PvRouteAnn"), bob = Play.phone("PvRouteBob");
    ServerPlayer near = Play.player("PvRouteNear"), far = Play.player("PvRouteFar");
    // Everyone joins at the spawn; Far stands just outside roomMicRange of Ann.
    far.setPos(ann.m_20185_() + PhoneConfig.ROOM_RANGE.get() + 4, ann.m_20186_(), ann.m_20189_());
    short[] words = Play.tone(800, 3, 6000);
    live(ann, bob);

    // A muted mic sends nothing, and sound off hears nothing.
    Play.act(ann, Op.MIC, "1", "");
    assertEquals(0, Play.said(ann, words, bob).size());
    Play.act(ann, Op.MIC, "0", "");
    Play.act(bob, Op.OUTPUT, "1", "");
    assertEquals(0, Play.said(ann, words, bob).size());
    Play.act(bob, Op.OUTPUT, "0", "");

    // Room mic: the voices around Ann's phone go down the line, within roomMicRange only.
    Play.act(ann, Op.MIC, "2", "");
    assertEquals(3, Play.said(ann, words, bob).size());
    List<Heard> room = Play.said(near, words, bob);
    assertEquals(3, room.size());
    assertEquals(near.m_20148_(), room.get(0).sender());
    assertEquals(0, Play.said(far, words, bob).size());

    // Loudspeaker: Bob hears Ann on the line and those around Bob hear her from his phone.
    Play.act(ann, Op.MIC, "0", "");
    Play.act(bob, Op.OUTPUT, "2", "");
    int bobBefore = Voice.heard(bob.m_20148_()).size();
    List<Heard> around = Play.said(ann, words, near);
    assertEquals(3, around.size());
    assertEquals("plasmo-entity", around.get(0).via());
    assertEquals(3, Voice.heard(bob.m_20148_()).size() - bobBefore);
    assertTrue(Voice.heard(bob.m_20148_()).stream().skip(bobBefore).allMatch(h -> h.via().equals("plasmo-direct")));
    // Beyond the voice distance of Bob's phone nothing comes through.
    far.setPos(bob.m_20185_() + su.plo.voice.standin.Pv.DISTANCE + 4, bob.m_20186_(), bob.m_20189_());
    assertEquals(0, Play.said(ann, words, far).size());
  }

  @Test
  void withVoiceTalkersAndNearbyAreTold() {
    ServerPlayer ann = Play.phone("CallsTalkAnn"), bob = Play.phone("CallsTalkBob");
    Play.act(ann, Op.DIAL, Play.number(bob), "");
    Play.act(bob, Op.ANSWER, "", "");
    int slot = Play.last(bob, CallPacket.class).members().get(0).slot();
    Play.ticks(4);
    // They stand side by side: each is near the other.
    assertEquals(1 << slot, Play.last(bob, LinePacket.class).near());
    Voice.speak(ann, new short[Voice.FRAME * 5]);
    Play.ticks(4);
    assertEquals(1 << slot, Play.last(bob, TalkPacket.class).talking());
    assertEquals(1 << slot, Play.last(ann, TalkPacket.class).talking());
    assertFalse(Voice.heard(bob.m_20148_()).isEmpty());
  }

  @Test
  void callHeardAtTheEarSoundsLikeAPhone() {
    ServerPlayer bob = Play.live("PvEarBob");
    double low = Play.gain(bob, 100), mid = Play.gain(bob, 1000), edge = Play.gain(bob, 300), top = Play.gain(bob, 3800);
    assertTrue(low < 0.2, "100 Hz at the ear: " + low);
    assertTrue(mid > 0.8 && mid < 1.6, "1 kHz at the ear: " + mid);

    // On speaker the band is narrower at the bottom and reaches higher.
    Play.press("Earpiece");
    Play.tap("Speaker");
    Play.run("wait 2");
    assertTrue(PhoneClient.call.speaker());
    double loudEdge = Play.gain(bob, 300), loudTop = Play.gain(bob, 3800);
    assertTrue(loudEdge < edge * 0.8, "300 Hz ear " + edge + " speaker " + loudEdge);
    assertTrue(loudTop > top, "3.8 kHz ear " + top + " speaker " + loudTop);
  }

  @Test
  void callVoiceIsPlacedAtTheEarAndOnSpeakerAtTheHand() {
    ServerPlayer bob = Play.live("PvPlaceBob");
    // A caller's voice is kind 1.
    float[] ear = heardAt(bob);
    assertArrayEquals(CallSound.place(1), ear);

    Play.press("Earpiece");
    Play.tap("Speaker");
    Play.run("wait 2");
    float[] hand = heardAt(bob);
    assertArrayEquals(CallSound.place(1), hand);
    assertFalse(Arrays.equals(ear, hand));
  }

  @Test
  void withVoiceTheCallerLeavesAVoicemailFromTheEndedCall() {
    ServerPlayer bob = Play.declinedByScreen("VmVoiceBob");
    Play.press("Voicemail");
    assertEquals(State.RECORDING, PhoneClient.call.state());
    Voice.speak(Play.local(), Play.tone(1000, 20, 6000));
    Play.run("wait 2");
    Play.press("Send");
    assertEquals(End.SENT, PhoneClient.call.end());
    VoicemailPacket got = Play.last(bob, VoicemailPacket.class);
    assertEquals(Play.number(Play.local()), got.voicemail().number());
    assertTrue(Files.exists(Play.voicemailFile(bob.m_20148_(), got.voicemail().id())));

    // Left for someone who blocked you, it is dropped without a word.
    Play.act(bob, Op.BLOCK, Play.number(Play.local()), "");
    Play.take(bob);
    Play.act(Play.local(), Op.VM_START, Play.number(bob), "");
    Voice.speak(Play.local(), Play.tone(1000, 20, 6000));
    Play.act(Play.local(), Op.VM_SEND, "", "");
    assertEquals(End.SENT, PhoneClient.call.end());
    assertNull(Play.last(bob, VoicemailPacket.class));
    Play.act(bob, Op.UNBLOCK, Play.number(Play.local()), "");
  }

  @Test
  void voicemailIsRecordedStoredAndPlayedToItsOwner() throws Exception {
    ServerPlayer ann = Play.phone("PvVmAnn"), bob = Play.phone("PvVmBob");
    Play.act(ann, Op.DIAL, Play.number(bob), "");
    Play.act(bob, Op.DECLINE, "", "");
    assertEquals(End.DECLINED, Play.last(ann, CallPacket.class).end());

    Play.act(ann, Op.VM_START, Play.number(bob), "");
    assertEquals(State.RECORDING, Play.last(ann, CallPacket.class).state());
    short[] words = Play.tone(600, 25, 7000);
    Voice.speak(ann, words);
    Play.act(ann, Op.VM_SEND, "", "");
    assertEquals(End.SENT, Play.last(ann, CallPacket.class).end());
    VoicemailPacket vm = Play.last(bob, VoicemailPacket.class);
    assertNotNull(vm);
    int id = vm.voicemail().id();
    assertEquals(Play.number(ann), vm.voicemail().number());

    // It is kept over a restart and plays back to Bob alone.
    Play.restart();
    bob = Play.phone("PvVmBob");
    ann = Play.player("PvVmAnn");
    int annBefore = Voice.heard(ann.m_20148_()).size();
    List<Heard> back = Play.replay(bob, Op.VM_PLAY, String.valueOf(id), "", 25);
    assertArrayEquals(words, Play.samples(back));
    assertEquals("plasmo-direct", back.get(0).via());
    assertEquals(annBefore, Voice.heard(ann.m_20148_()).size());
    assertTrue(Play.data().voicemail(bob.m_20148_(), id).heard);
  }

  @Test
  void voiceNoteIsRecordedInAChatAndReplayed() throws Exception {
    ServerPlayer ann = Play.phone("PvNoteAnn"), bob = Play.phone("PvNoteBob");
    Play.act(ann, Op.NOTE_START, Play.number(bob), "");
    short[] words = Play.tone(500, 20, 7000);
    Voice.speak(ann, words);
    Play.act(ann, Op.NOTE_SEND, "", "");
    MessagePacket note = Play.last(bob, MessagePacket.class);
    assertNotNull(note);
    assertEquals(PhoneData.Msg.VOICE, note.line().kind());

    List<Heard> back = Play.replay(bob, Op.NOTE_PLAY, Play.number(ann), String.valueOf(note.line().id()), 20);
    assertArrayEquals(words, Play.samples(back));
  }

  @Test
  void recordingsAreCutAtTheirTimeLimit() throws Exception {
    ServerPlayer ann = Play.phone("PvCutAnn"), bob = Play.phone("PvCutBob");
    int noteSeconds = PhoneConfig.NOTE_SECONDS.get();
    PhoneConfig.NOTE_SECONDS.set(1);
    try {
      // A voice note past voiceMessageSeconds sends itself, keeping one second of slack at most.
      Play.act(ann, Op.NOTE_START, Play.number(bob), "");
      Voice.speak(ann, Play.tone(500, 150, 7000));
      Play.take(bob);
      Play.ticks(2);
      assertNull(Play.last(bob, MessagePacket.class));
      Thread.sleep(1050);
      Play.ticks(1);
      MessagePacket note = Play.last(bob, MessagePacket.class);
      assertNotNull(note);
      PhoneData.Chat chat = Play.data().resolve(bob.m_20148_(), Play.number(ann));
      assertEquals(100, Clips.read(Notes.file(Host.server, chat, note.line().id())).size());
    } finally {
      PhoneConfig.NOTE_SECONDS.set(noteSeconds);
    }

    // A voicemail keeps voicemailSeconds of frames plus a second of slack.
    Play.act(ann, Op.VM_START, Play.number(bob), "");
    int limit = PhoneConfig.VOICEMAIL_SECONDS.get() * 50 + 50;
    Voice.speak(ann, Play.tone(500, limit + 40, 7000));
    Play.act(ann, Op.VM_SEND, "", "");
    int id = Play.last(bob, VoicemailPacket.class).voicemail().id();
    assertEquals(limit, Play.replay(bob, Op.VM_PLAY, String.valueOf(id), "", limit).size());
  }

  // --- helpers ---

  /** The speaker says a little to the local player; where its client plays that, around the listener. */
  private static float[] heardAt(ServerPlayer speaker) {
    Play.said(speaker, Play.tone(1000, 2, 6000), Play.local());
    Pv.Played played = null;
    for (Pv.Played p : Pv.CLIENT.sources.values()) {
      if (p.getSourceInfo() instanceof DirectSourceInfo d && d.getSender() != null
          && d.getSender().getId().equals(speaker.m_20148_())) played = p;
    }
    assertNotNull(played);
    int source = (int) played.getSource().getPointer();
    assertEquals(AL10.AL_TRUE, AL10.alGetSourcei(source, AL10.AL_SOURCE_RELATIVE));
    float[] at = new float[3];
    AL10.alGetSourcefv(source, AL10.AL_POSITION, at);
    return at;
  }

  /** A dials B and B answers. */
  private static void live(ServerPlayer a, ServerPlayer b) {
    Play.act(a, Op.DIAL, Play.number(b), "");
    Play.act(b, Op.ANSWER, "", "");
    assertEquals(State.LIVE, Play.last(a, CallPacket.class).state());
  }
}
