package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.CallEventPacket;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.net.NoticePacket;
import com.valderio.phone.net.RecentPacket;
import com.valderio.phone.net.RingPacket;
import com.valderio.phone.net.ThreadPacket;
import com.valderio.phone.server.Calls;
import com.valderio.phone.server.Calls.End;
import com.valderio.phone.server.Calls.State;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Calls: placing a call from the keypad, calling as and to a staffed service, group calls, being
 * rung, hanging up, mic and sound modes, adding people, join/leave banners, recents and the missed
 * badge, and hiding one's number. Who talks and who is near need a voice mod: that test is in
 * VoicePlasmoTest.
 */
class CallsTest {
  @AfterEach
  void hangUpAndClose() {
    Play.hangUpAll();
    Play.closePhone();
  }

  @Test
  void keypadCallRingsTheCalleeAndShowsCalling() {
    ServerPlayer bob = Play.phone("CallsKeyBob");
    Play.phoneApp(2);
    type(Play.number(bob));
    Play.take(bob);
    tapCallKey();

    CallPacket rung = Play.last(bob, CallPacket.class);
    assertEquals(State.INCOMING, rung.state());
    assertEquals(Play.number(Play.local()), rung.number());
    assertEquals(State.OUTGOING, PhoneClient.call.state());
    String shown = Play.screen();
    assertTrue(shown.contains("Calling…") && shown.contains(Numbers.pretty(Play.number(bob))), shown);
  }

  @Test
  void dialFailuresEndWithTheirReasonAndAreLogged() {
    ServerPlayer ann = Play.phone("CallsFailAnn"), bob = Play.phone("CallsFailBob"), cat = Play.phone("CallsFailCat");
    assertEquals(End.NO_NUMBER, dial(ann, "1000000"));
    assertEquals(End.SELF, dial(ann, Play.number(ann)));

    // The callee blocked the caller: unreachable, and the callee keeps no trace of it.
    Play.act(bob, Op.BLOCK, Play.number(ann), "");
    Play.take(bob);
    assertEquals(End.UNREACHABLE, dial(ann, Play.number(bob)));
    assertNull(Play.last(bob, RecentPacket.class));
    Play.act(bob, Op.UNBLOCK, Play.number(ann), "");

    // A callee already in a call is busy; their log shows it as missed.
    dial(bob, Play.number(cat));
    Play.take(cat);
    assertEquals(End.BUSY, dial(ann, Play.number(cat)));
    assertEquals(PhoneData.OUT, Play.last(ann, RecentPacket.class).recent().kind());
    assertEquals(PhoneData.MISSED, Play.last(cat, RecentPacket.class).recent().kind());
    // And a caller in a call can't dial at all.
    Play.act(bob, Op.DIAL, Play.number(ann), "");
    assertEquals("isaacphone.notice.in_call", Play.last(bob, NoticePacket.class).key());
    Play.act(bob, Op.HANG_UP, "", "");

    // A callee without a phone (and no phone left anywhere) can't be reached; a caller without one can't call.
    ServerPlayer dan = Play.player("CallsFailDan");
    assertEquals(End.UNREACHABLE, dial(ann, Play.number(dan)));
    assertEquals(End.NO_PHONE, dial(dan, Play.number(ann)));
  }

  @Test
  void callAsAStaffedServiceShowsTheServiceAndCannotAdd() {
    ServerPlayer cop = Play.phone("CallsAsCop"), bob = Play.phone("CallsAsBob"), cat = Play.phone("CallsAsCat");
    // Not on duty: the dial stops.
    assertEquals(End.HUNG_UP, dial(cop, Play.number(bob), "911"));
    assertEquals("isaacphone.notice.not_staff", Play.last(cop, NoticePacket.class).key());

    // On duty by scoreboard tag, as /tag CallsAsCop add police gives it.
    cop.m_19880_().add("police");
    try {
      Play.act(cop, Op.DIAL, Play.number(bob), "911");
      CallPacket rung = Play.last(bob, CallPacket.class);
      assertEquals(State.INCOMING, rung.state());
      assertEquals("911", rung.number());
      assertEquals("Police", rung.label());
      Play.act(bob, Op.ANSWER, "", "");
      assertEquals(State.LIVE, Play.last(cop, CallPacket.class).state());
      Play.act(cop, Op.ADD, Play.number(cat), "");
      assertEquals("isaacphone.notice.no_add", Play.last(cop, NoticePacket.class).key());
      assertNull(Play.last(cat, CallPacket.class));
    } finally {
      cop.m_19880_().remove("police");
    }
  }

  @Test
  void serviceLineRingsEveryoneOnDutyAndTheFirstAnswerTakesIt() {
    ServerPlayer one = Play.phone("CallsDutyOne"), two = Play.phone("CallsDutyTwo");
    one.m_19880_().add("police");
    two.m_19880_().add("police");
    try {
      Play.phoneApp(1);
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
    assertEquals(End.NO_SERVICE, dial(Play.phone("CallsDutyCaller"), "112"));
  }

  @Test
  void groupCallRingsTheMembersAndALateMemberRejoins() {
    ServerPlayer ann = Play.phone("CallsGrpAnn"), bob = Play.phone("CallsGrpBob"), cat = Play.phone("CallsGrpCat");
    Play.act(ann, Op.GROUP_NEW, "Crew", Play.number(bob) + "," + Play.number(cat));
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
    assertEquals(CallEventPacket.JOINED, Play.last(ann, CallEventPacket.class).kind());
  }

  @Test
  void rungPhoneRingsNearbyAndIsAnsweredOnTheScreen() {
    ServerPlayer near = Play.player("CallsRingNear"), bob = Play.ringDev("CallsRingBob");
    Play.openPhone();
    // The ringing phone is heard by players around it.
    assertEquals(Play.local().m_19879_(), Play.last(near, RingPacket.class).entity());
    assertTrue(Play.screen().contains("Incoming call"), Play.screen());

    Play.press("Accept");
    assertEquals(State.LIVE, Play.last(bob, CallPacket.class).state());
    assertEquals(State.LIVE, PhoneClient.call.state());
  }

  @Test
  void declineAndUnansweredInvitesEndAndAreLogged() {
    ServerPlayer bob = Play.ringDev("CallsDecBob");
    Play.openPhone();
    Play.press("Decline");
    assertEquals(End.DECLINED, Play.last(bob, CallPacket.class).end());
    assertEquals(PhoneData.DECLINED, PhoneClient.recents.get(0).kind());
    hangUpAndClose();

    // Unanswered: after ringSeconds the invite lapses, missed for the callee, no answer for the caller.
    ServerPlayer cat = Play.phone("CallsDecCat");
    Play.act(bob, Op.DIAL, Play.number(cat), "");
    Play.ticks(PhoneConfig.RING_SECONDS.get() * 20);
    assertEquals(End.MISSED, Play.last(cat, CallPacket.class).end());
    assertEquals(PhoneData.MISSED, Play.last(cat, RecentPacket.class).recent().kind());
    assertEquals(End.NO_ANSWER, Play.last(bob, CallPacket.class).end());
  }

  @Test
  void hangUpEndsTheCallForBothAndLogoutDropsIt() {
    ServerPlayer bob = Play.live("CallsEndBob");
    // The red end button at the foot of the call screen.
    Play.run("click " + (Play.LEFT + Play.WIDTH / 2) + " " + (Play.BOTTOM - 24));
    assertEquals(End.HUNG_UP, Play.last(bob, CallPacket.class).end());
    assertEquals(PhoneData.OUT, Play.last(bob, RecentPacket.class).recent().kind());
    assertEquals(PhoneData.IN, PhoneClient.recents.get(0).kind());
    assertEquals(State.ENDED, PhoneClient.call.state());

    ServerPlayer ann = Play.phone("CallsEndAnn"), gone = Play.phone("CallsEndGone");
    Play.act(ann, Op.DIAL, Play.number(gone), "");
    Play.act(gone, Op.ANSWER, "", "");
    Play.run("leave CallsEndGone");
    assertEquals(End.LOST, Play.last(ann, CallPacket.class).end());
  }

  @Test
  void micAndSoundMenusSetTheModes() {
    ServerPlayer bob = Play.live("CallsModeBob");
    Play.press("Phone mic");
    Play.tap("Muted");
    assertEquals(Calls.MIC_MUTED, PhoneClient.call.mic());
    assertTrue(Play.screen().contains("Muted"));
    Play.press("Earpiece");
    Play.tap("Speaker");
    assertEquals(Calls.OUT_LOUD, PhoneClient.call.out());
    // Out-of-range modes are ignored: nothing changes, nothing is sent.
    Play.take(bob);
    Play.act(bob, Op.MIC, "3", "");
    Play.act(bob, Op.OUTPUT, "-1", "");
    assertNull(Play.last(bob, CallPacket.class));
  }

  @Test
  void addBringsAThirdPersonAndRefusesWhoCannotJoin() {
    ServerPlayer bob = Play.live("CallsAddBob"), cat = Play.phone("CallsAddCat");
    Play.press("Add");
    Play.run("wait 5");
    Play.run("type " + Play.number(cat));
    Play.tap(Numbers.pretty(Play.number(cat)));
    CallPacket rung = Play.last(cat, CallPacket.class);
    assertEquals(State.INCOMING, rung.state());
    assertEquals(2, rung.members().size());

    Play.act(bob, Op.ADD, Play.number(cat), "");
    assertEquals("isaacphone.notice.already_in", Play.last(bob, NoticePacket.class).key());
    Play.act(bob, Op.ADD, Play.number(Play.player("CallsAddNoPhone")), "");
    assertEquals("isaacphone.notice.unreachable", Play.last(bob, NoticePacket.class).key());
  }

  @Test
  void joinAndLeaveShowABanner() {
    ServerPlayer bob = Play.live("CallsBanBob"), cat = Play.phone("CallsBanCat");
    Play.act(bob, Op.ADD, Play.number(cat), "");
    Play.act(cat, Op.ANSWER, "", "");
    assertTrue(Play.screen().contains(Numbers.pretty(Play.number(cat)) + " jo"), Play.screen());
    Play.act(cat, Op.HANG_UP, "", "");
    assertTrue(Play.screen().contains(Numbers.pretty(Play.number(cat)) + " left"), Play.screen());
    assertEquals(State.LIVE, PhoneClient.call.state());
  }

  @Test
  void missedCallsBadgeUntilRecentsIsOpenedAndStayAfterRestart() {
    ServerPlayer bob = Play.ringDev("CallsMissBob");
    Play.act(bob, Op.HANG_UP, "", "");
    assertTrue(PhoneClient.missed > 0);
    PhoneData data = Play.data();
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
    assertEquals(Play.number(Play.player("CallsMissBob")), PhoneClient.recents.get(0).number());
    assertEquals(0, PhoneClient.missed);
  }

  @Test
  void hiddenNumberShowsBlankToTheCallee() {
    ServerPlayer bob = Play.phone("CallsHideBob");
    Play.openPhone();
    Play.tap("Settings");
    Play.run("wait 5");
    Play.run("scroll 213 120 -20");
    Play.run("wait 10");
    Play.tap("Hide my number");
    assertTrue(Play.data().profile(Play.local().m_20148_()).hidden);
    try {
      hangUpAndClose();
      Play.phoneApp(2);
      type(Play.number(bob));
      tapCallKey();
      assertEquals("", Play.last(bob, CallPacket.class).number());
      Play.act(bob, Op.DECLINE, "", "");
      assertEquals("", Play.last(bob, RecentPacket.class).recent().number());
      // The ended call keeps the number hidden too, declined or missed.
      assertEquals(State.ENDED, Play.last(bob, CallPacket.class).state());
      assertEquals("", Play.last(bob, CallPacket.class).number());
      Play.act(Play.local(), Op.DIAL, Play.number(bob), "");
      Play.act(Play.local(), Op.HANG_UP, "", "");
      assertEquals(State.ENDED, Play.last(bob, CallPacket.class).state());
      assertEquals("", Play.last(bob, CallPacket.class).number());
    } finally {
      Play.act(Play.local(), Op.HIDE_OFF, "", "");
    }
  }

  // --- helpers ---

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

  /** Taps the digits on the keypad's keys (drawn after the number shown above them). */
  private static void type(String digits) {
    for (char c : digits.toCharArray()) Play.tapLast(String.valueOf(c));
  }

  /** The green call key sits one row under 0, as 0 sits one row under 8. */
  private static void tapCallKey() {
    int[] zero = Play.at("0", true), eight = Play.at("8", true);
    Play.run("click " + (zero[0] + 2) + " " + (2 * zero[1] - eight[1] + 3));
  }
}
