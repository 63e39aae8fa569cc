package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.server.Calls;
import com.valderio.phone.server.Calls.State;
import com.valderio.phone.server.Clips;
import com.valderio.phone.voice.Voice;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Voicemail: leaving one after an unanswered call and listening to, stopping and deleting one.
 * Recording needs a voice mod, which the stand-in loads only when the JVM starts with
 * {@code -Dstandin.mods=plasmovoice} (or voicechat): that test is in VoicePlasmoTest; here the
 * refusal without one is tested.
 */
class VoicemailTest {
  @AfterEach
  void hangUpAndClose() {
    Play.hangUpAll();
    Play.closePhone();
  }

  @Test
  void withoutVoiceAnUnansweredCallOffersNoVoicemail() {
    assumeFalse(Voice.installed(), "a voice mod is loaded");
    ServerPlayer bob = Play.declinedByScreen("VmNoBob");
    assertTrue(Play.screen().contains("Declined"), Play.screen());
    assertFalse(Play.screen().contains("Voicemail"), Play.screen());
    // Asked anyway, the server records nothing and leaves the caller free.
    Play.act(Play.local(), Op.VM_START, Play.number(bob), "");
    assertEquals(State.ENDED, PhoneClient.call.state());
    assertFalse(Calls.busy(Play.local().m_20148_()));
  }

  @Test
  void voicemailIsPlayedStoppedMarkedHeardAndDeleted() throws IOException {
    ServerPlayer bob = Play.phone("VmBoxBob");
    UUID me = Play.local().m_20148_();
    PhoneData data = Play.data();
    // A voicemail Bob left earlier, in the box and on disk.
    PhoneData.Voicemail vm = data.addVoicemail(me, bob.m_20148_(), Play.number(bob), 400, 20, new ArrayList<>());
    List<Clips.Frame> frames = new ArrayList<>();
    for (int i = 0; i < 20; i++) frames.add(new Clips.Frame(i * 20, standin.Voice.encode(Play.tone(1000, 1, 6000))));
    Clips.write(Play.voicemailFile(me, vm.id), frames);

    Play.phoneApp(3);
    String name = Numbers.pretty(Play.number(bob));
    Play.tap(name);
    assertEquals(vm.id, PhoneClient.playing);
    assertTrue(data.voicemail(me, vm.id).heard);
    if (Voice.installed()) assertTrue(heardSoon(me), "the clip reached the listener");
    Play.tap(name);
    assertEquals(-1, PhoneClient.playing);
    hangUpAndClose();

    Play.restart();
    Play.phoneApp(3);
    assertTrue(PhoneClient.voicemails.stream().anyMatch(v -> v.id() == vm.id && v.heard()));
    // The trash shows on the hovered row; the first tap arms it, the second deletes.
    int y = Play.at(name)[1] - 5 + 15;
    Play.run("click " + (Play.LEFT + Play.WIDTH - 14) + " " + y);
    Play.run("click " + (Play.LEFT + Play.WIDTH - 14) + " " + y);
    assertNull(Play.data().voicemail(me, vm.id));
    assertFalse(Files.exists(Play.voicemailFile(me, vm.id)));
    assertTrue(PhoneClient.voicemails.stream().noneMatch(v -> v.id() == vm.id));
  }

  /** Whether voice reached that listener within a second (clips play on their own timer). */
  private static boolean heardSoon(UUID listener) {
    for (int i = 0; i < 20 && standin.Voice.heard(listener).isEmpty(); i++) Play.sleep(50);
    return !standin.Voice.heard(listener).isEmpty();
  }
}
