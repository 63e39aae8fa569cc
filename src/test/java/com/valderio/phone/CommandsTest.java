/*
 * Drives each /phone subcommand end to end and then checks the replies, PhoneData and the packets
 * the player's phone received. A command is typed either as Dev through Play.run, whose replies
 * come back tagged "[chat]", or as a named player through the server's command dispatcher. The
 * typed helper counts the player's messages before the command and returns only those added after
 * one tick. refused builds on typed and expects a single parse error stopping right after "phone".
 * The reports test raises the spam burst and puts it back in a finally block.
 */
package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.HelloPacket;
import com.valderio.phone.net.NewsPacket;
import com.valderio.phone.net.NoticePacket;
import com.valderio.phone.net.UploadPacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.server.Admin;
import com.valderio.phone.server.Services;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * The /phone commands: number, lookup, setnumber, reports, mute/unmute, post delete, photo reset,
 * announce and admin list/add/remove, typed by the operator Dev and refused to a level-0 player
 * where they need a level.
 */
class CommandsTest {
  @Test
  void numberTellsAnyPlayerTheirOwnNumber() {
    ServerPlayer kid = Play.player("CmdKid");
    String number = Play.number(kid);
    // Typed with the player's own source and no level, so number is open to every player; the
    // reply has no "[chat]" tag because typed returns the bare message text.
    assertEquals(List.of("Your number is " + Numbers.pretty(number)), typed(kid, "phone number"));
  }

  @Test
  void lookupShowsAPlayersNumberToOperatorsOnly() {
    ServerPlayer kid = Play.player("CmdKid");
    String number = Play.number(kid);
    assertEquals(List.of("[chat] CmdKid has the number " + Numbers.pretty(number)), dev("/phone lookup CmdKid"));
    // The player's own source has level 0, so lookup is hidden from it even when asking about Dev.
    refused(kid, kid.m_20203_(), "phone lookup Dev");
  }

  @Test
  void setnumberGivesThePlayerTheNumberTellsTheirPhoneAndKeepsItAfterARestart() {
    ServerPlayer kid = Play.player("CmdKid");
    String fresh = Play.free();
    // Inserts a dash after the third digit (if free gave 5550123 it becomes 555-0123) to show that
    // setnumber accepts a dashed number and stores the bare digits.
    String dashed = fresh.substring(0, 3) + "-" + fresh.substring(3);
    assertEquals(List.of("[chat] CmdKid now has the number " + Numbers.pretty(fresh)),
        dev("/phone setnumber CmdKid " + dashed));
    // The player's phone is sent a HelloPacket with the new number at once.
    assertEquals(fresh, Play.last(kid, HelloPacket.class).number());
    // After a restart the number is still on file, and a fresh join sends it again in HelloPacket.
    Play.restart();
    assertEquals(fresh, Play.number(kid));
    kid = Play.player("CmdKid");
    assertEquals(fresh, Play.last(kid, HelloPacket.class).number());
  }

  @Test
  void setnumberRefusesOtherCharactersServiceNumbersTakenNumbersAndLevelZero() {
    PhoneData data = Play.data();
    ServerPlayer kid = Play.player("CmdKid");
    String mine = data.numberOf(kid.m_20148_());
    String fresh = Play.free();
    // A dot is not accepted the way a dash is, so this number is refused even though it is free
    // and the right length.
    String dotted = fresh.substring(0, 3) + "." + fresh.substring(3);
    assertEquals(List.of("[chat] That is not a valid number"), dev("/phone setnumber CmdKid " + dotted));
    assertEquals(List.of("[chat] That is not a valid number"), dev("/phone setnumber CmdKid 12"));
    assertEquals(List.of("[chat] That number belongs to a service line"),
        dev("/phone setnumber CmdKid " + Services.all().get(0).number()));
    // Dev's own number stands for one already held by a player.
    assertEquals(List.of("[chat] That number is taken"),
        dev("/phone setnumber CmdKid " + data.numberOf(Play.local().m_20148_())));
    refused(kid, kid.m_20203_(), "phone setnumber CmdKid " + fresh);
    // None of the five refused attempts above changed the player's number.
    assertEquals(mine, data.numberOf(kid.m_20148_()));
  }

  @Test
  void reportsListsTheTenNewestAndClearEmptiesTheInbox() {
    PhoneData data = Play.data();
    ServerPlayer author = Play.player("CmdSpammer");
    ServerPlayer reporter = Play.player("CmdReporter");
    Play.run("give CmdSpammer isaacphone:phone");
    dev("/phone reports clear");
    assertEquals(List.of("[chat] No reports"), dev("/phone reports"));
    Play.act(author, Op.BIRD_SIGNUP, "cmdspammer", "Cmd Spammer");
    // The spam guard's first bucket is as big as the burst allowed when it is made.
    int burst = PhoneConfig.BURST.get();
    // Raised to 50 so all eleven posts fit in the author's first bucket; restored in finally so a
    // failed assertion still leaves the shared config as it was.
    PhoneConfig.BURST.set(50);
    try {
      for (int i = 1; i <= 11; i++) {
        Play.act(author, Op.BIRD_POST, "", "spam " + i);
        // Each report targets the post just made, giving 11 reports, one per post.
        Play.act(reporter, Op.BIRD_REPORT, String.valueOf(data.newestPost()), "");
      }
    } finally {
      PhoneConfig.BURST.set(burst);
    }
    List<PhoneData.Report> filed = data.reports();
    assertEquals(11, filed.size());
    // Reports are kept oldest first, so index 10 is the last one filed.
    PhoneData.Report newest = filed.get(10);

    // Dev, an operator, was alerted to each report as it came in.
    assertEquals(11, Play.run("wait 1").size());
    List<String> lines = dev("/phone reports");
    assertEquals(10, lines.size());
    assertEquals("[chat] #" + newest.id() + " 0m ago, CmdReporter reported CmdSpammer: " + newest.text(), lines.get(0));
    assertTrue(lines.get(9).endsWith("spam 2"), lines.get(9));

    // Both forms are hidden from a level-0 reporter, and the count stays at 11 afterwards.
    refused(reporter, reporter.m_20203_(), "phone reports");
    refused(reporter, reporter.m_20203_(), "phone reports clear");
    assertEquals(11, data.reports().size());
    assertEquals(List.of("[chat] Reports cleared"), dev("/phone reports clear"));
    assertEquals(List.of(), data.reports());
  }

  @Test
  void muteSilencesAPlayerWithinItsBoundsAndUnmuteLetsThemTextAgain() {
    PhoneData data = Play.data();
    ServerPlayer kid = Play.player("CmdKid");
    Play.run("give CmdKid isaacphone:phone");
    String devNumber = data.numberOf(Play.local().m_20148_());
    assertEquals(List.of("[chat] Muted CmdKid for 30 minutes"), dev("/phone mute CmdKid 30"));
    long left = data.profile(kid.m_20148_()).mutedUntil - System.currentTimeMillis();
    // 30 minutes is 1,800,000 ms; a little time passes between the command and this read, so
    // anything above 29 minutes up to 30 passes.
    assertTrue(left > 29 * 60_000L && left <= 30 * 60_000L, String.valueOf(left));
    Play.act(kid, Op.SEND, devNumber, "let me talk");
    // A muted player's SEND is answered with the muted notice.
    assertEquals("isaacphone.notice.muted", Play.last(kid, NoticePacket.class).key());

    long until = data.profile(kid.m_20148_()).mutedUntil;
    // 0 and 10081 minutes (one past a week of 10080) are out of bounds; the unchanged mutedUntil
    // below shows neither took effect, nor did the refused unmute.
    dev("/phone mute CmdKid 0");
    dev("/phone mute CmdKid 10081");
    refused(kid, kid.m_20203_(), "phone unmute CmdKid");
    assertEquals(until, data.profile(kid.m_20148_()).mutedUntil);

    assertEquals(List.of("[chat] Unmuted CmdKid"), dev("/phone unmute CmdKid"));
    // Clears the packets queued so far, so a null notice below means this send raised none.
    Play.take(kid);
    Play.act(kid, Op.SEND, devNumber, "thanks");
    assertNull(Play.last(kid, NoticePacket.class));
    PhoneData.Chat chat = data.findChat(kid.m_20148_(), Play.local().m_20148_());
    assertEquals("thanks", chat.msgs.get(chat.msgs.size() - 1).text());
  }

  @Test
  void postDeleteTakesDownAPostAndPhotoResetClearsAPlayersPhoto() throws Exception {
    PhoneData data = Play.data();
    ServerPlayer author = Play.player("CmdAuthor");
    Play.run("give CmdAuthor isaacphone:phone");
    Play.act(author, Op.BIRD_SIGNUP, "cmdauthor", "Cmd Author");
    Play.act(author, Op.BIRD_POST, "", "delete me");
    int id = data.newestPost();
    refused(author, author.m_20203_(), "phone post delete " + id);
    assertNotNull(data.post(id));
    assertEquals(List.of("[chat] Deleted post " + id), dev("/phone post delete " + id));
    assertNull(data.post(id));
    assertEquals(List.of("[chat] No post " + id), dev("/phone post delete " + id));
    // Id 0 still gets exactly one reply line.
    assertEquals(1, dev("/phone post delete 0").size());

    // An upload from the author's phone; one tick later a photo id above 0 is on file.
    Net.CHANNEL.receive(author, new UploadPacket(3, 0, 1, 0, Play.png(16, 16)));
    Play.ticks(1);
    assertTrue(data.photoOf(author.m_20148_()) > 0);
    refused(author, author.m_20203_(), "phone photo reset CmdAuthor");
    assertTrue(data.photoOf(author.m_20148_()) > 0);
    assertEquals(List.of("[chat] Reset the photo of CmdAuthor"), dev("/phone photo reset CmdAuthor"));
    // After the reset photoOf gives 0 for the author.
    assertEquals(0, data.photoOf(author.m_20148_()));
  }

  @Test
  void announceSendsNewsToEveryPhone() {
    ServerPlayer kid = Play.player("CmdKid");
    // Clears queued packets so the null below shows the refused announce sent no news.
    Play.take(kid);
    refused(kid, kid.m_20203_(), "phone announce I am the server");
    assertNull(Play.last(kid, NewsPacket.class));
    assertEquals(List.of("[chat] Announcement sent"), dev("/phone announce Fireworks at dusk"));
    NewsPacket got = Play.last(kid, NewsPacket.class);
    assertEquals(NewsPacket.ADD, got.mode());
    // Only the text is fixed: the item's id must equal the packet's context, and its time is taken
    // from what arrived.
    assertEquals(new NewsPacket.Item(got.context(), got.items().get(0).time(), "", "Fireworks at dusk"), got.items().get(0));
    // The same id is kept in the server's news list.
    assertTrue(Play.data().news().stream().anyMatch(n -> n.id() == got.context()));
  }

  @Test
  void adminListAddAndRemoveEditTheAdminsAndNeedLevelThree() {
    ServerPlayer kid = Play.player("CmdKid");
    refused(kid, kid.m_20203_(), "phone admin add CmdKid");
    // Level 2 is enough for moderation, not for the admin list.
    CommandSourceStack two = kid.m_20203_().m_81325_(2);
    refused(kid, two, "phone admin add CmdKid");
    refused(kid, two, "phone admin list");
    // The refused add left the player off the admin list.
    assertFalse(Admin.listed("CmdKid", kid.m_20148_()));
    // Level 2 still reaches lookup, which is why the refusals above are about the admin
    // subcommands only.
    assertTrue(typed(kid, two, "phone lookup CmdKid").get(0).startsWith("CmdKid has the number"));

    assertEquals(List.of("[chat] CmdKid is now a phone admin"), dev("/phone admin add CmdKid"));
    assertTrue(Play.last(kid, HelloPacket.class).admin());
    // A second add replies nothing and leaves a single CmdKid entry in ADMINS.
    assertEquals(List.of(), dev("/phone admin add CmdKid"));
    assertEquals(1, PhoneConfig.ADMINS.get().stream().filter("CmdKid"::equals).count());
    assertTrue(dev("/phone admin list").get(0).matches("\\[chat] Phone admins: .*CmdKid.*"));
    // Removing by the lower-case name still takes CmdKid off, as the admin flag in the next
    // HelloPacket shows; the reply echoes the name as typed.
    assertEquals(List.of("[chat] cmdkid is no longer a phone admin"), dev("/phone admin remove cmdkid"));
    assertFalse(Play.last(kid, HelloPacket.class).admin());
    // A second remove finds nothing to take off.
    assertEquals(List.of("[chat] cmdkid is not a phone admin"), dev("/phone admin remove cmdkid"));
  }

  // ---- helpers ----

  /** Dev types a command; returns the chat lines it got from it. */
  private static List<String> dev(String line) {
    // Dev's lines start with a slash and come back tagged "[chat]", unlike typed, which returns
    // bare message text.
    Play.game().chat();
    return Play.run(line);
  }

  /** The player types a command; returns the replies it got. */
  private static List<String> typed(ServerPlayer p, String line) {
    return typed(p, p.m_20203_(), line);
  }

  private static List<String> typed(ServerPlayer p, CommandSourceStack source, String line) {
    // Counts the messages already there so only this command's replies are returned.
    int seen = Host.messages(p).size();
    // Runs the line through the server's dispatcher as the given source, so that source's level
    // decides which subcommands are visible.
    Host.server.m_129892_().m_230957_(source, line);
    // One tick lets the replies arrive before they are read.
    Play.ticks(1);
    List<String> all = Host.messages(p);
    // Copied so the result is not a view of the host's list.
    return new ArrayList<>(all.subList(seen, all.size()));
  }

  /** The command is hidden from that source: parsing stops right after "phone". */
  private static void refused(ServerPlayer p, CommandSourceStack source, String line) {
    List<String> got = typed(p, source, line);
    // Exactly one message: the parse error marking where parsing stopped.
    assertEquals(1, got.size(), got.toString());
    assertTrue(got.get(0).endsWith("phone <--[HERE]"), got.get(0));
  }
}
