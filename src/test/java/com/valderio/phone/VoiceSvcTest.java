package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.net.MessagePacket;
import com.valderio.phone.net.VoicemailPacket;
import com.valderio.phone.server.Calls.State;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Voice;
import standin.Voice.Heard;

/**
 * Voice over Simple Voice Chat (with the voicemail and the voice note), where it differs from
 * Plasmo Voice: calls go over static channels (none to players already in one voice chat group),
 * the loudspeaker over an entity channel, the client hook shapes the call channel, and clips play
 * back over a channel of their own.
 */
class VoiceSvcTest {
  @AfterEach
  void hangUpAndClose() {
    Voice.GROUPS.clear();
    Play.hangUpAll();
    Play.closePhone();
  }

  @Test
  void callVoiceGoesOverStaticChannelsAndTheSpeakerOverAnEntityChannel() {
    ServerPlayer ann = Play.phone("SvcAnn"), bob = Play.phone("SvcBob"), cid = Play.phone("SvcCid");
    short[] words = Play.tone(1000, 4, 8000);
    Play.act(ann, Op.DIAL, Play.number(bob), "");
    Play.act(bob, Op.ANSWER, "", "");
    List<Heard> got = Play.said(ann, words, bob);
    assertEquals(4, got.size());
    assertEquals("svc-static", got.get(0).via());
    assertArrayEquals(words, Play.samples(got));
    assertEquals(0, Play.said(ann, words, cid).size());

    // Bob on speaker: Cid, next to him, hears Ann from his phone.
    Play.act(bob, Op.OUTPUT, "2", "");
    List<Heard> around = Play.said(ann, words, cid);
    assertEquals(4, around.size());
    assertEquals("svc-entity", around.get(0).via());

    // Players in one voice chat group already hear each other: the line leaves them out.
    Play.act(bob, Op.OUTPUT, "0", "");
    Voice.GROUPS.put(ann.m_20148_(), "SvcCrew");
    Voice.GROUPS.put(bob.m_20148_(), "SvcCrew");
    assertEquals(0, Play.said(ann, words, bob).size());
  }

  @Test
  void callChannelHeardAtTheEarSoundsLikeAPhone() {
    ServerPlayer bob = Play.live("SvcEarBob");
    double low = Play.gain(bob, 100), mid = Play.gain(bob, 1000);
    assertTrue(low < 0.2, "100 Hz at the ear: " + low);
    assertTrue(mid > 0.8 && mid < 1.6, "1 kHz at the ear: " + mid);
  }

  @Test
  void voicemailAndVoiceNoteAreRecordedAndPlayedBackOnTheirOwnChannel() throws Exception {
    ServerPlayer ann = Play.phone("SvcVmAnn"), bob = Play.phone("SvcVmBob");
    Play.act(ann, Op.DIAL, Play.number(bob), "");
    Play.act(bob, Op.DECLINE, "", "");
    Play.act(ann, Op.VM_START, Play.number(bob), "");
    assertEquals(State.RECORDING, Play.last(ann, CallPacket.class).state());
    short[] words = Play.tone(600, 15, 7000);
    Voice.speak(ann, words);
    Play.act(ann, Op.VM_SEND, "", "");
    int id = Play.last(bob, VoicemailPacket.class).voicemail().id();
    List<Heard> back = Play.replay(bob, Op.VM_PLAY, String.valueOf(id), "", 15);
    assertArrayEquals(words, Play.samples(back));
    assertEquals("svc-static", back.get(0).via());

    Play.act(ann, Op.NOTE_START, Play.number(bob), "");
    Voice.speak(ann, words);
    Play.act(ann, Op.NOTE_SEND, "", "");
    int note = Play.last(bob, MessagePacket.class).line().id();
    assertArrayEquals(words, Play.samples(Play.replay(bob, Op.NOTE_PLAY, Play.number(ann), String.valueOf(note), 15)));
  }
}
