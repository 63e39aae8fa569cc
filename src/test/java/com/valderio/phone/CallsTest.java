package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.CallEventPacket;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.net.LinePacket;
import com.valderio.phone.net.NoticePacket;
import com.valderio.phone.net.RecentPacket;
import com.valderio.phone.net.RingPacket;
import com.valderio.phone.net.TalkPacket;
import com.valderio.phone.net.ThreadPacket;
import com.valderio.phone.server.Calls.End;
import com.valderio.phone.server.Calls.State;
import com.valderio.phone.voice.Voice;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * Calls (jobs 8-18): placing a call from the keypad, calling as and to a staffed service, group
 * calls, being rung, hanging up, mic and sound modes, adding people, join/leave banners, recents
 * and the missed badge, and hiding one's number. Who talks, who is near and a muted mic need a
 * voice mod, loaded only when the JVM starts with {@code -Dstandin.mods=plasmovoice} (or
 * voicechat); those tests are skipped otherwise.
 */
class CallsTest {
  // The phone's page area on the stand-in's 427x240 GUI: x 159, width 108, bottom 219.
  private static final int LEFT = 159, WIDTH = 108, BOTTOM = 219;

  @AfterEach
  void hangUpAndClose() {
    for (ServerPlayer p : new ArrayList<>(Play.game().server.m_6846_().m_11314_())) Play.act(p, Op.HANG_UP, "", "");
    for (int i = 0; i < 8 && !Play.screen().startsWith("(no screen)"); i++) {
      Play.run("key 256");
      Play.run("wait 5");
    }
  }

  @Test
  void job8KeypadCallRingsTheCalleeAndShowsCalling() {
    ServerPlayer bob = phone("CallsKeyBob");
    keypad();
    type(number(bob));
    Play.take(bob);
    tapCallKey();

    CallPacket rung = Play.last(bob, CallPacket.class);
    assertEquals(State.INCOMING, rung.state());
    assertEquals(number(Play.local()), rung.number());
    assertEquals(State.OUTGOING, PhoneClient.call.state());
    String shown = Play.screen();
    assertTrue(shown.contains("Calling…") && shown.contains(Numbers.pretty(number(bob))), shown);
  }

  @Test
  void job8DialFailuresEndWithTheirReasonAndAreLogged() {
    ServerPlayer ann = phone("CallsFailAnn"), bob = phone("CallsFailBob"), cat = phone("CallsFailCat");
    assertEquals(End.NO_NUMBER, dial(ann, "1000000"));
    assertEquals(End.SELF, dial(ann, number(ann)));

    // The callee blocked the caller: unreachable, and the callee keeps no trace of it.
    Play.act(bob, Op.BLOCK, number(ann), "");
    Play.take(bob);
    assertEquals(End.UNREACHABLE, dial(ann, number(bob)));
    assertNull(Play.last(bob, RecentPacket.class));
    Play.act(bob, Op.UNBLOCK, number(ann), "");

    // A callee already in a call is busy; their log shows it as missed.
    dial(bob, number(cat));
    Play.take(cat);
    assertEquals(End.BUSY, dial(ann, number(cat)));
    assertEquals(0, Play.last(ann, RecentPacket.class).recent().kind());
    assertEquals(2, Play.last(cat, RecentPacket.class).recent().kind());
    // And a caller in a call can't dial at all.
    Play.act(bob, Op.DIAL, number(ann), "");
    assertEquals("isaacphone.notice.in_call", Play.last(bob, NoticePacket.class).key());
    Play.act(bob, Op.HANG_UP, "", "");

    // A callee without a phone (and no phone left anywhere) can't be reached; a caller without one can't call.
    ServerPlayer dan = Play.player("CallsFailDan");
    assertEquals(End.UNREACHABLE, dial(ann, number(dan)));
    assertEquals(End.NO_PHONE, dial(dan, number(ann)));
  }

  @Test
  void job9CallAsAStaffedServiceShowsTheServiceAndCannotAdd() {
    ServerPlayer cop = phone("CallsAsCop"), bob = phone("CallsAsBob"), cat = phone("CallsAsCat");
    // Not on duty: the dial stops.
    assertEquals(End.HUNG_UP, dial(cop, number(bob), "911"));
    assertEquals("isaacphone.notice.not_staff", Play.last(cop, NoticePacket.class).key());

    // On duty by scoreboard tag, as /tag CallsAsCop add police gives it.
    cop.m_19880_().add("police");
    try {
      Play.act(cop, Op.DIAL, number(bob), "911");
      CallPacket rung = Play.last(bob, CallPacket.class);
      assertEquals(State.INCOMING, rung.state());
      assertEquals("911", rung.number());
      assertEquals("Police", rung.label());
      Play.act(bob, Op.ANSWER, "", "");
      assertEquals(State.LIVE, Play.last(cop, CallPacket.class).state());
      Play.act(cop, Op.ADD, number(cat), "");
      assertEquals("isaacphone.notice.no_add", Play.last(cop, NoticePacket.class).key());
      assertNull(Play.last(cat, CallPacket.class));
    } finally {
      cop.m_19880_().remove("police");
    }
  }

  @Test
  void job10ServiceLineRingsEveryoneOnDutyAndTheFirstAnswerTakesIt() {
    ServerPlayer one = phone("CallsDutyOne"), two = phone("CallsDutyTwo");
    one.m_19880_().add("police");
    two.m_19880_().add("police");
    try {
      Play.openPhone();
      Play.tap("Phone");
      Play.run("wait 5");
      tab(1);
      Play.tap("Police");
      assertEquals(State.INCOMING, Play.last(one, CallPacket.class).state());
      assertEquals("Police", Play.last(two, CallPacket.class).service());

      Play.act(one, Op.ANSWER, "", "");
      assertEquals(End.TAKEN, Play.last(two, CallPacket.class).end());
      assertEquals(State.LIVE, Play.last(one, CallPacket.class).state());
      assertEquals(State.LIVE, PhoneClient.call.state());
    } finally {
      one.m_19880_().remove("police");
      two.m_19880_().remove("police");
    }
    // Nobody on duty for the medics.
    assertEquals(End.NO_SERVICE, dial(phone("CallsDutyCaller"), "112"));
  }

  @Test
  void job11GroupCallRingsTheMembersAndALateMemberRejoins() {
    ServerPlayer ann = phone("CallsGrpAnn"), bob = phone("CallsGrpBob"), cat = phone("CallsGrpCat");
    Play.act(ann, Op.GROUP_NEW, "Crew", number(bob) + "," + number(cat));
    String group = Play.last(ann, ThreadPacket.class).thread();

    Play.act(ann, Op.DIAL, group, "");
    CallPacket rung = Play.last(bob, CallPacket.class);
    assertEquals(State.INCOMING, rung.state());
    assertEquals(group, rung.number());
    assertEquals("Crew", rung.title());
    Play.act(bob, Op.ANSWER, "", "");
    Play.act(cat, Op.DECLINE, "", "");
    assertEquals(State.LIVE, Play.last(ann, CallPacket.class).state());

    // Cat changes her mind: dialling the group joins the live call, and the others hear of it.
    Play.take(ann);
    Play.act(cat, Op.DIAL, group, "");
    assertEquals(State.LIVE, Play.last(cat, CallPacket.class).state());
    assertEquals(2, Play.last(cat, CallPacket.class).members().size());
    assertEquals(0, Play.last(ann, CallEventPacket.class).kind());
  }

  @Test
  void job12RungPhoneRingsNearbyAndIsAnsweredOnTheScreen() {
    ServerPlayer bob = phone("CallsRingBob"), near = Play.player("CallsRingNear");
    Play.run("give isaacphone:phone");
    Play.act(bob, Op.DIAL, number(Play.local()), "");
    Play.openPhone();
    // The ringing phone is heard by players around it.
    assertEquals(Play.local().m_19879_(), Play.last(near, RingPacket.class).entity());
    assertTrue(Play.screen().contains("Incoming call"), Play.screen());

    press("Accept");
    assertEquals(State.LIVE, Play.last(bob, CallPacket.class).state());
    assertEquals(State.LIVE, PhoneClient.call.state());
  }

  @Test
  void job12DeclineAndUnansweredInvitesEndAndAreLogged() {
    ServerPlayer bob = phone("CallsDecBob");
    Play.run("give isaacphone:phone");
    Play.act(bob, Op.DIAL, number(Play.local()), "");
    Play.openPhone();
    press("Decline");
    assertEquals(End.DECLINED, Play.last(bob, CallPacket.class).end());
    assertEquals(3, PhoneClient.recents.get(0).kind());
    hangUpAndClose();

    // Unanswered: after ringSeconds the invite lapses, missed for the callee, no answer for the caller.
    ServerPlayer cat = phone("CallsDecCat");
    Play.act(bob, Op.DIAL, number(cat), "");
    Play.ticks(PhoneConfig.RING_SECONDS.get() * 20);
    assertEquals(End.MISSED, Play.last(cat, CallPacket.class).end());
    assertEquals(2, Play.last(cat, RecentPacket.class).recent().kind());
    assertEquals(End.NO_ANSWER, Play.last(bob, CallPacket.class).end());
  }

  @Test
  void job13HangUpEndsTheCallForBothAndLogoutDropsIt() {
    ServerPlayer bob = phone("CallsEndBob");
    Play.run("give isaacphone:phone");
    Play.act(bob, Op.DIAL, number(Play.local()), "");
    Play.openPhone();
    press("Accept");
    Play.take(bob);
    // The red end button at the foot of the call screen.
    Play.run("click " + (LEFT + WIDTH / 2) + " " + (BOTTOM - 24));
    assertEquals(End.HUNG_UP, Play.last(bob, CallPacket.class).end());
    assertEquals(0, Play.last(bob, RecentPacket.class).recent().kind());
    assertEquals(1, PhoneClient.recents.get(0).kind());
    assertEquals(State.ENDED, PhoneClient.call.state());

    ServerPlayer ann = phone("CallsEndAnn"), gone = phone("CallsEndGone");
    Play.act(ann, Op.DIAL, number(gone), "");
    Play.act(gone, Op.ANSWER, "", "");
    Play.run("leave CallsEndGone");
    assertEquals(End.LOST, Play.last(ann, CallPacket.class).end());
  }

  @Test
  void job14MicAndSoundMenusSetTheModes() {
    ServerPlayer bob = live("CallsModeBob");
    press("Phone mic");
    Play.tap("Muted");
    assertEquals(1, PhoneClient.call.mic());
    assertTrue(Play.screen().contains("Muted"));
    press("Earpiece");
    Play.tap("Speaker");
    assertEquals(2, PhoneClient.call.out());
    // Out-of-range modes are ignored: nothing changes, nothing is sent.
    Play.take(bob);
    Play.act(bob, Op.MIC, "3", "");
    Play.act(bob, Op.OUTPUT, "-1", "");
    assertNull(Play.last(bob, CallPacket.class));
  }

  @Test
  void job15AddBringsAThirdPersonAndRefusesWhoCannotJoin() {
    ServerPlayer bob = live("CallsAddBob"), cat = phone("CallsAddCat");
    press("Add");
    Play.run("wait 5");
    Play.run("type " + number(cat));
    Play.tap(Numbers.pretty(number(cat)));
    CallPacket rung = Play.last(cat, CallPacket.class);
    assertEquals(State.INCOMING, rung.state());
    assertEquals(2, rung.members().size());

    Play.act(bob, Op.ADD, number(cat), "");
    assertEquals("isaacphone.notice.already_in", Play.last(bob, NoticePacket.class).key());
    Play.act(bob, Op.ADD, number(Play.player("CallsAddNoPhone")), "");
    assertEquals("isaacphone.notice.unreachable", Play.last(bob, NoticePacket.class).key());
  }

  @Test
  void job16JoinAndLeaveShowABanner() {
    ServerPlayer bob = live("CallsBanBob"), cat = phone("CallsBanCat");
    Play.act(bob, Op.ADD, number(cat), "");
    Play.act(cat, Op.ANSWER, "", "");
    assertTrue(Play.screen().contains(Numbers.pretty(number(cat)) + " jo"), Play.screen());
    Play.act(cat, Op.HANG_UP, "", "");
    assertTrue(Play.screen().contains(Numbers.pretty(number(cat)) + " left"), Play.screen());
    assertEquals(State.LIVE, PhoneClient.call.state());
  }

  @Test
  void job16WithVoiceTalkersAndNearbyAreTold() {
    assumeTrue(Voice.installed(), "needs -Dstandin.mods=plasmovoice or voicechat");
    ServerPlayer ann = phone("CallsTalkAnn"), bob = phone("CallsTalkBob");
    Play.act(ann, Op.DIAL, number(bob), "");
    Play.act(bob, Op.ANSWER, "", "");
    int slot = Play.last(bob, CallPacket.class).members().get(0).slot();
    Play.ticks(4);
    // They stand side by side: each is near the other.
    assertEquals(1 << slot, Play.last(bob, LinePacket.class).near());
    standin.Voice.speak(ann, new short[960 * 5]);
    Play.ticks(4);
    assertEquals(1 << slot, Play.last(bob, TalkPacket.class).talking());
    assertEquals(1 << slot, Play.last(ann, TalkPacket.class).talking());
    assertFalse(standin.Voice.heard(bob.m_20148_()).isEmpty());
  }

  @Test
  void job14WithVoiceAMutedMicIsNotHeard() {
    assumeTrue(Voice.installed(), "needs -Dstandin.mods=plasmovoice or voicechat");
    ServerPlayer ann = phone("CallsMuteAnn"), bob = phone("CallsMuteBob");
    Play.act(ann, Op.DIAL, number(bob), "");
    Play.act(bob, Op.ANSWER, "", "");
    Play.act(ann, Op.MIC, "1", "");
    int before = standin.Voice.heard(bob.m_20148_()).size();
    standin.Voice.speak(ann, new short[960 * 5]);
    Play.ticks(2);
    assertEquals(before, standin.Voice.heard(bob.m_20148_()).size());
  }

  @Test
  void job17MissedCallsBadgeUntilRecentsIsOpenedAndStayAfterRestart() {
    ServerPlayer bob = phone("CallsMissBob");
    Play.run("give isaacphone:phone");
    Play.act(bob, Op.DIAL, number(Play.local()), "");
    Play.act(bob, Op.HANG_UP, "", "");
    assertTrue(PhoneClient.missed > 0);
    PhoneData data = PhoneData.get(Host.server);
    assertTrue(data.profile(Play.local().m_20148_()).missed > 0);

    Play.openPhone();
    Play.tap("Phone");
    assertEquals(0, PhoneClient.missed);
    assertEquals(0, data.profile(Play.local().m_20148_()).missed);
    hangUpAndClose();

    Play.restart();
    Play.openPhone();
    Play.tap("Phone");
    assertTrue(Play.screen().contains("Missed"), Play.screen());
    assertEquals(number(Play.player("CallsMissBob")), PhoneClient.recents.get(0).number());
    assertEquals(0, PhoneClient.missed);
  }

  @Test
  void job18HiddenNumberShowsBlankToTheCallee() {
    ServerPlayer bob = phone("CallsHideBob");
    Play.openPhone();
    Play.tap("Settings");
    Play.run("wait 5");
    Play.run("scroll 213 120 -20");
    Play.run("wait 10");
    Play.tap("Hide my number");
    assertTrue(PhoneData.get(Host.server).profile(Play.local().m_20148_()).hidden);
    try {
      hangUpAndClose();
      keypad();
      type(number(bob));
      tapCallKey();
      assertEquals("", Play.last(bob, CallPacket.class).number());
      Play.act(bob, Op.DECLINE, "", "");
      assertEquals("", Play.last(bob, RecentPacket.class).recent().number());
    } finally {
      Play.act(Play.local(), Op.HIDE_OFF, "", "");
    }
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

  /** That player dials, as its client does; returns how the call ended for it, or NONE. */
  private static End dial(ServerPlayer p, String number) {
    return dial(p, number, "");
  }

  private static End dial(ServerPlayer p, String number, String as) {
    Play.take(p);
    Play.act(p, Op.DIAL, number, as);
    CallPacket got = Play.last(p, CallPacket.class);
    return got == null ? null : got.end();
  }

  /** The local player in a live call with a new joined player, on the call screen. */
  private static ServerPlayer live(String name) {
    ServerPlayer p = phone(name);
    Play.run("give isaacphone:phone");
    Play.act(p, Op.DIAL, number(Play.local()), "");
    Play.openPhone();
    press("Accept");
    assertEquals(State.LIVE, PhoneClient.call.state());
    Play.take(p);
    return p;
  }

  /** Opens the phone app on its keypad. */
  private static void keypad() {
    Play.openPhone();
    Play.tap("Phone");
    Play.run("wait 5");
    tab(2);
  }

  /** Taps a tab of the phone app's tab bar (three tabs, four with Voicemail). */
  private static void tab(int i) {
    int count = PhoneClient.voicemail || !PhoneClient.voicemails.isEmpty() ? 4 : 3;
    Play.run("click " + (LEFT + WIDTH * (2 * i + 1) / (2 * count)) + " " + (BOTTOM - 14));
    Play.run("wait 5");
  }

  /** Taps the digits on the keypad's keys (drawn after the number shown above them). */
  private static void type(String digits) {
    for (char c : digits.toCharArray()) {
      int[] key = at(String.valueOf(c), true);
      Play.run("click " + (key[0] + 2) + " " + (key[1] + 3));
    }
  }

  /** The green call key sits one row under 0, as 0 sits one row under 8. */
  private static void tapCallKey() {
    int[] zero = at("0", true), eight = at("8", true);
    Play.run("click " + (zero[0] + 2) + " " + (2 * zero[1] - eight[1] + 3));
  }

  /** Taps the round call-screen button whose caption is this label (the caption sits under it). */
  private static void press(String label) {
    int[] p = at(label);
    Play.run("click " + (p[0] + 3 * label.length()) + " " + (p[1] - 14));
    Play.run("wait 5");
  }

  private static int[] at(String label) {
    return at(label, false);
  }

  /** Where the first (or last) string showing exactly this label is drawn. */
  private static int[] at(String label, boolean last) {
    List<String> lines = Play.run("screen");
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
}
