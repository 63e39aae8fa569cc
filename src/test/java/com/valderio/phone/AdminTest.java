/*
 * Exercises the Admin app end to end against a running world. Before each test Dev becomes an
 * admin by command, and afterwards the phone is closed and every listed admin is removed again.
 * Some tests drive Dev's phone through Play's taps, keys, clicks and screen dumps. Others send
 * ActionPackets as joined players and check the config, the saved PhoneData, or the last packet or
 * notice that player received. PhoneConfig values are shared by the whole run, so each test that
 * changes one puts it back in a finally block. The helpers turn phone-relative offsets from LEFT,
 * TOP and WIDTH into click points.
 */
package com.valderio.phone;

import static com.valderio.phone.Play.LEFT;
import static com.valderio.phone.Play.TOP;
import static com.valderio.phone.Play.WIDTH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.AdminPacket;
import com.valderio.phone.net.AppSavePacket;
import com.valderio.phone.net.AppsPacket;
import com.valderio.phone.net.HelloPacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.NewsPacket;
import com.valderio.phone.net.NoticePacket;
import com.valderio.phone.net.SyncPacket;
import com.valderio.phone.net.UploadPacket;
import com.valderio.phone.server.Admin;
import com.valderio.phone.server.ServerApps;
import com.valderio.phone.server.Services;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * The Admin app: opening it, live settings (kept in the server config file), list settings,
 * announcements, the report inbox, managing a player, service lines, service staff and server
 * apps. Dev drives the phone; joined players act through their own packets.
 */
class AdminTest {
  @BeforeEach
  void makeDevAnAdmin() {
    // Every openAdmin call below depends on this, since the app refuses a player who is not
    // listed.
    Play.run("/phone admin add Dev");
  }

  @AfterEach
  void closePhoneAndDropAdmins() {
    Play.closePhone();
    // The list is copied first because each remove command changes ADMINS while the loop walks it.
    // This also drops players added through Play.admin and any name a test added, such as
    // AdmHelper.
    for (String name : List.copyOf(PhoneConfig.ADMINS.get())) Play.run("/phone admin remove " + name);
  }

  @Test
  void openingTheAppShowsItsRowsAndRefusesNonAdmins() {
    ServerPlayer viewer = Play.player("AdmViewer");
    openAdmin();
    String screen = Play.screen();
    // Labels too long for a row are drawn cut short with "...". Matching with a leading space and
    // a trailing newline matches a whole drawn string rather than part of one.
    assertTrue(screen.contains(" Announ...\n") && screen.contains(" Spam &...\n"), screen);
    // The Reports row counts at most 50 and shows nothing for none. For example, 73 reports show
    // "50" and 0 reports show "".
    int reports = Math.min(50, Play.data().reports().size());
    assertEquals(reports == 0 ? "" : String.valueOf(reports), beside("Reports"));
    // Other test classes may leave players joined, so the expected count is read from the server's
    // list rather than fixed.
    assertEquals(String.valueOf(Host.server.m_6846_().m_11314_().size()), beside("Players"));
    assertEquals(String.valueOf(Services.all().size()), beside("Serv..."));

    // A player not in the list gets no snapshot, only a notice, and no Admin app on its phone.
    assertFalse(Play.last(viewer, HelloPacket.class).admin());
    // Emptying what the viewer has received so far means the null check below can only fail
    // because of this one request.
    Play.take(viewer);
    Play.act(viewer, Op.ADMIN_OPEN, "", "");
    assertNull(Play.last(viewer, AdminPacket.class));
    assertEquals("isaacphone.notice.not_admin", Play.last(viewer, NoticePacket.class).key());
  }

  @Test
  void aSwitchAndANumberChangeTheLiveSettingForEveryone() {
    ServerPlayer viewer = Play.player("AdmViewer");
    // The current ring time is saved so the finally block can restore it, since other tests read
    // it.
    int ring = PhoneConfig.RING_SECONDS.get();
    PhoneConfig.GAMES.set(true);
    openAdmin();
    Play.tapWait("Phone");
    // Taken just before the switch so the HelloPacket checked next is the one the change sent.
    Play.take(viewer);
    Play.tapWait("Games");
    try {
      assertFalse(PhoneConfig.GAMES.get());
      // A change is not only stored but pushed to every phone in a fresh HelloPacket.
      assertFalse(Play.last(viewer, HelloPacket.class).games());
      Play.tapWait("Games");
      assertTrue(PhoneConfig.GAMES.get());

      // The number page: typed past its top, it warns and saves the clamped value.
      Play.tapWait("Ring");
      // Tapping the row's current value opens the number page for it.
      Play.tapWait(String.valueOf(ring));
      Play.run("key 269");
      for (int i = 0; i < 4; i++) Play.run("key 259");
      // 500 is above the top of the range, so before anything is saved the page already names the
      // value it will keep: 120.
      Play.run("type 500");
      assertTrue(Play.screen().contains(" Set to 120\n"), Play.screen());
      Play.run("key 257");
      // The wait gives the server time to apply the value and the page time to redraw it.
      Play.run("wait 10");
      assertEquals(120, PhoneConfig.RING_SECONDS.get());
      assertTrue(Play.screen().contains(" 120\n"), Play.screen());
    } finally {
      PhoneConfig.GAMES.set(true);
      PhoneConfig.RING_SECONDS.set(ring);
    }
  }

  @Test
  void aSettingSetFromThePhoneIsKeptInTheServerFileAndAHandEditReachesThePhones() throws Exception {
    try {
      Play.act(Play.local(), Op.ADMIN_SET, "allowVideo", "false");
      Play.restart();
      ServerPlayer viewer = Play.player("AdmViewer");
      // The viewer joins after the restart, so its flag can only come from the value saved in the
      // file.
      assertFalse(Play.last(viewer, HelloPacket.class).video());

      // Edited by hand while the world runs: the next tick reads it and tells every phone.
      Path file = Host.server.m_129843_(LevelResource.f_78182_).resolve("serverconfig/isaacphone-server.toml");
      // The replace must match the file's exact "key = value" spacing, or the file is written back
      // unchanged.
      Files.writeString(file, Files.readString(file).replace("allowVideo = false", "allowVideo = true"));
      // One tick is enough for the server to read the file again and send new HelloPackets.
      Play.ticks(1);
      assertTrue(Play.last(viewer, HelloPacket.class).video());
    } finally {
      PhoneConfig.VIDEO.set(true);
    }
  }

  @Test
  void setRulesIgnoreNonAdminsBadNumbersAndUnknownKeysAndClampLowValues() {
    ServerPlayer boss = Play.admin("AdmBoss");
    ServerPlayer viewer = Play.player("AdmViewer");
    int ring = PhoneConfig.RING_SECONDS.get();
    boolean games = PhoneConfig.GAMES.get();
    try {
      // The viewer is not an admin, so the set is dropped without changing anything.
      Play.act(viewer, Op.ADMIN_SET, "ringSeconds", "60");
      assertEquals(ring, PhoneConfig.RING_SECONDS.get());
      Play.act(boss, Op.ADMIN_SET, "ringSeconds", "-4");
      Play.act(boss, Op.ADMIN_SET, "ringSeconds", "lots");
      // Keys are matched with their case, so "RingSeconds" is unknown and ignored.
      Play.act(boss, Op.ADMIN_SET, "RingSeconds", "60");
      assertEquals(ring, PhoneConfig.RING_SECONDS.get());
      // A value below the floor is raised to 5, while the negative and non-numeric values above
      // were ignored entirely.
      Play.act(boss, Op.ADMIN_SET, "ringSeconds", "1");
      assertEquals(5, PhoneConfig.RING_SECONDS.get());
      // A list setting is not changed by a set, and a switch reads anything but "true" as off.
      List<? extends String> words = PhoneConfig.BANNED_WORDS.get();
      // A set naming a list setting leaves that list alone; lists change only through add and
      // remove.
      Play.act(boss, Op.ADMIN_SET, "bannedWords", "3");
      assertEquals(words, PhoneConfig.BANNED_WORDS.get());
      // "yes" is not "true", so the switch turns off.
      Play.act(boss, Op.ADMIN_SET, "allowGames", "yes");
      assertFalse(PhoneConfig.GAMES.get());
      // Only the online list needs everyone's phone synced again.
      Play.take(viewer);
      Play.act(boss, Op.ADMIN_SET, "onlinePlayerList", "true");
      // A SyncPacket reaching a non-admin viewer shows that this key resyncs everyone's phone.
      assertNotNull(Play.last(viewer, SyncPacket.class));
      Play.act(boss, Op.ADMIN_SET, "onlinePlayerList", "false");
    } finally {
      PhoneConfig.GAMES.set(games);
      PhoneConfig.RING_SECONDS.set(ring);
      PhoneConfig.DIRECTORY.set(false);
    }
  }

  @Test
  void listSettingsTakeAWordAndAnAdminAndLetThemGo() {
    ServerPlayer helper = Play.player("AdmHelper");
    List<? extends String> words = PhoneConfig.BANNED_WORDS.get();
    openAdmin();
    // The clipped row leads to the list settings page, and "Banned" opens the word list.
    Play.tapWait("Spam &...");
    Play.tapWait("Banned");
    Play.tapWait("Add a word");
    Play.run("type Zonk");
    Play.run("key 257");
    Play.run("wait 3");
    // The word is kept exactly as typed, with its capital letter.
    assertTrue(PhoneConfig.BANNED_WORDS.get().contains("Zonk"));
    // The remove chip takes a second tap to confirm.
    int row = Play.at("Zonk")[1];
    // The remove chip sits 16 px in from the phone's right edge, 4 px below the row's label. The
    // first tap only arms it.
    click(LEFT + WIDTH - 16, row + 4);
    assertTrue(PhoneConfig.BANNED_WORDS.get().contains("Zonk"));
    click(LEFT + WIDTH - 16, row + 4);
    assertEquals(words, PhoneConfig.BANNED_WORDS.get());
    Play.run("key 256");
    Play.run("wait 10");
    Play.run("key 256");
    Play.run("wait 10");

    // Online players not yet listed are offered; one tap makes them an admin at once.
    Play.run("scroll 200 150 -3");
    Play.run("wait 10");
    Play.tapWait("Phon...");
    Play.take(helper);
    // Other classes may leave players listed above the helper, so the list is wheeled until its
    // row can be tapped.
    reveal("AdmHelper");
    Play.tapWait("AdmHelper");
    // Listing checks both the name and the player's UUID.
    assertTrue(Admin.listed("AdmHelper", helper.m_20148_()));
    // The new admin's phone is told at once through a fresh HelloPacket, without rejoining.
    assertTrue(Play.last(helper, HelloPacket.class).admin());
    row = Play.at("AdmHelper")[1];
    click(LEFT + WIDTH - 16, row + 4);
    click(LEFT + WIDTH - 16, row + 4);
    // After the second tap on the chip the helper's phone loses the app again.
    assertFalse(Play.last(helper, HelloPacket.class).admin());
  }

  @Test
  void listRulesRefuseBadItemsDuplicatesFullListsAndRemovingYourself() {
    ServerPlayer boss = Play.admin("AdmBoss");
    // A value that cannot be a player name is refused with a notice rather than dropped silently.
    Play.act(boss, Op.ADMIN_ADD, "admins", "not a name");
    assertEquals("isaacphone.notice.admin_bad", Play.last(boss, NoticePacket.class).key());
    Play.act(boss, Op.ADMIN_ADD, "admins", "dev");
    // The list holds Dev and AdmBoss, so still 2 means "dev" counts as a duplicate of Dev despite
    // its case.
    assertEquals(2, PhoneConfig.ADMINS.get().size());
    // Naming yourself in lower case is still recognised and refused, so an admin cannot lock
    // themself out.
    Play.act(boss, Op.ADMIN_REMOVE, "admins", "admboss");
    assertEquals("isaacphone.notice.admin_self", Play.last(boss, NoticePacket.class).key());
    assertTrue(Admin.allowed(boss));
    // A list add never touches a switch or a number.
    int ring = PhoneConfig.RING_SECONDS.get();
    // Adding to a key that is a number, not a list, does nothing.
    Play.act(boss, Op.ADMIN_ADD, "ringSeconds", "40");
    assertEquals(ring, PhoneConfig.RING_SECONDS.get());
    List<? extends String> words = PhoneConfig.BANNED_WORDS.get();
    try {
      // A 33-character word is too long to be a list item.
      Play.act(boss, Op.ADMIN_ADD, "bannedWords", "x".repeat(33));
      assertEquals("isaacphone.notice.admin_bad", Play.last(boss, NoticePacket.class).key());
      // Fills the list up to 200 from whatever it already holds. With 3 words already, this adds
      // w3 through w199.
      for (int i = words.size(); i < 200; i++) Play.act(boss, Op.ADMIN_ADD, "bannedWords", "w" + i);
      Play.act(boss, Op.ADMIN_ADD, "bannedWords", "onemore");
      // The 201st item is refused with a notice and the list stays at 200.
      assertEquals("isaacphone.notice.admin_full", Play.last(boss, NoticePacket.class).key());
      assertEquals(200, PhoneConfig.BANNED_WORDS.get().size());
    } finally {
      PhoneConfig.BANNED_WORDS.set(words);
    }
  }

  @Test
  void anAnnouncementReachesEveryoneIsKeptAndIsDeletedFromTheNewsPage() {
    ServerPlayer viewer = Play.player("AdmViewer");
    openAdmin();
    Play.tapWait("Announ...");
    // Taken before sending so the NewsPacket checked below is the one this announcement produced.
    Play.take(viewer);
    Play.run("type Doors open at noon");
    Play.tapWait("Send");
    NewsPacket got = Play.last(viewer, NewsPacket.class);
    // The mode ADD and the new item at index 0 show the announcement is pushed to every player,
    // not only stored.
    assertEquals(NewsPacket.ADD, got.mode());
    assertEquals("Doors open at noon", got.items().get(0).text());
    int id = got.items().get(0).id();

    Play.restart();
    viewer = Play.player("AdmViewer");
    // The viewer rejoins after the restart and is sent the same item id first, so the news was
    // saved with the world.
    assertEquals(id, Play.last(viewer, NewsPacket.class).items().get(0).id());
    Play.openPhone();
    Play.tapWait("Doors open at noon");
    // On the news page an admin's delete chip sits at the card's foot and asks twice.
    Play.take(viewer);
    // On the news page the admin's delete chip is drawn 7 px below the card's text.
    int chip = Play.at("noon")[1] + 7;
    click(LEFT + WIDTH - 16, chip);
    // The first tap only arms the chip, so nothing is sent yet.
    assertNull(Play.last(viewer, NewsPacket.class));
    click(LEFT + WIDTH - 16, chip);
    got = Play.last(viewer, NewsPacket.class);
    assertEquals(NewsPacket.REMOVED, got.mode());
    // A REMOVED packet carries the deleted item's id in its context field.
    assertEquals(id, got.context());
    assertTrue(Play.data().news().stream().noneMatch(n -> n.id() == id));
  }

  @Test
  void announcingNeedsAnAdminAndText() {
    ServerPlayer boss = Play.admin("AdmBoss");
    ServerPlayer viewer = Play.player("AdmViewer");
    int before = Play.data().news().size();
    Play.act(viewer, Op.ADMIN_ANNOUNCE, "", "Free diamonds");
    // Text that is only spaces counts as empty, and no notice is sent for it.
    Play.act(boss, Op.ADMIN_ANNOUNCE, "Staff", "   ");
    assertEquals(before, Play.data().news().size());
    // AdmBoss was fresh, so a null here means neither refused request sent any notice.
    assertNull(Play.last(boss, NoticePacket.class));
    Play.act(boss, Op.ADMIN_ANNOUNCE, "Staff", "Market day");
    assertEquals("isaacphone.notice.announced", Play.last(boss, NoticePacket.class).key());
    // The announce packet's context carries the new item's id, which the delete requests below
    // use.
    int id = Play.last(viewer, NewsPacket.class).context();
    // A non-admin's delete is ignored and the item stays.
    Play.act(viewer, Op.ADMIN_NEWS_DELETE, String.valueOf(id), "");
    assertTrue(Play.data().news().stream().anyMatch(n -> n.id() == id));
    Play.act(boss, Op.ADMIN_NEWS_DELETE, String.valueOf(id), "");
    assertTrue(Play.data().news().stream().noneMatch(n -> n.id() == id));
  }

  @Test
  void theReportInboxMutesTheSenderDeletesThePostDismissesAndClears() {
    PhoneData data = Play.data();
    ServerPlayer author = Play.player("AdmAuthor");
    ServerPlayer reporter = Play.player("AdmReporter");
    Play.run("give AdmAuthor isaacphone:phone");
    Play.run("give AdmReporter isaacphone:phone");
    Play.act(author, Op.BIRD_SIGNUP, "admauthor", "Adm Author");
    Play.act(author, Op.BIRD_POST, "", "buy cheap gold");
    // The post id is read right after each post, so first and second are the two posts just made.
    int first = data.newestPost();
    Play.act(author, Op.BIRD_POST, "", "buy cheaper gold");
    int second = data.newestPost();
    // The inbox is cleared first so exactly these two reports are in it.
    Play.run("/phone reports clear");
    Play.act(reporter, Op.BIRD_REPORT, String.valueOf(first), "");
    Play.act(reporter, Op.BIRD_REPORT, String.valueOf(second), "");
    assertEquals(2, data.reports().size());

    openAdmin();
    Play.tapWait("Reports");
    // The newest report comes first; mute and delete ask twice.
    int chips = Play.at("Dismiss")[1];
    // Chip 0 of 3 is mute. The newest report, on the second post, is the top card, and this first
    // tap only arms the chip.
    chip(0, 3, chips);
    assertFalse(data.profile(author.m_20148_()).muted());
    chip(0, 3, chips);
    long left = data.profile(author.m_20148_()).mutedUntil - System.currentTimeMillis();
    // A mute lasts one hour, so the time left must fall between 59 and 60 minutes once the test's
    // own delay is allowed for.
    assertTrue(left > 59 * 60_000L && left <= 60 * 60_000L, String.valueOf(left));
    Play.act(author, Op.SEND, data.numberOf(Play.local().m_20148_()), "hello?");
    // The muted author's message to Dev is refused, so the mute covers more than the posting app.
    assertEquals("isaacphone.notice.muted", Play.last(author, NoticePacket.class).key());

    chip(1, 3, chips);
    // Chip 1 deletes the reported post and also asks twice. Only the second post, the one on the
    // top card, is gone.
    chip(1, 3, chips);
    assertNull(data.post(second));
    assertNotNull(data.post(first));
    // Dismiss drops the report without touching the post, so the first post survives and its card
    // is still shown.
    chip(2, 3, chips);
    assertEquals(1, data.reports().size());
    assertTrue(Play.screen().contains("buy cheap gold"), Play.screen());

    // The header's bin clears the whole inbox on a second tap.
    click(LEFT + WIDTH - 12, TOP + 10);
    click(LEFT + WIDTH - 12, TOP + 10);
    assertEquals(List.of(), data.reports());
    assertTrue(Play.screen().contains(" No reports\n"), Play.screen());
    // A zero-length mute resets the author's mute, so later tests meet an unmuted AdmAuthor.
    data.mute(author.m_20148_(), 0);
  }

  @Test
  void managingAPlayerRenumbersResetsThePhotoMutesAndUnmutes() throws Exception {
    PhoneData data = Play.data();
    ServerPlayer target = Play.player("AdmTarget");
    UUID id = target.m_20148_();
    Play.run("give AdmTarget isaacphone:phone");
    uploadPhoto(target);
    // A photo id above 0 means an upload is on record, and 0 means none.
    assertTrue(data.photoOf(id) > 0);
    // Play.free picks a number no one holds, so the renumber cannot hit number_taken.
    String fresh = Play.free();

    openAdmin();
    Play.tapWait("Players");
    Play.tapWait("AdmTarget");
    // Tapping the number as drawn, in its pretty form, opens the field for editing it.
    Play.tapWait(Numbers.pretty(data.numberOf(id)));
    Play.run("key 269");
    for (int i = 0; i < 12; i++) Play.run("key 259");
    Play.run("type " + fresh);
    Play.run("key 257");
    Play.run("wait 3");
    assertEquals(fresh, data.numberOf(id));
    // The target's phone learns its new number at once from a fresh HelloPacket.
    assertEquals(fresh, Play.last(target, HelloPacket.class).number());
    Play.tapWait("Reset photo");
    assertTrue(data.photoOf(id) > 0);
    // The first tap only relabels the button, and the photo is reset on tapping the new label.
    Play.tapWait("Tap again to confirm");
    assertEquals(0, data.photoOf(id));
    Play.tapWait("Mute for 1...");
    long until = data.profile(id).mutedUntil - System.currentTimeMillis();
    // This mute is 15 minutes, unlike the hour a report's mute chip gives.
    assertTrue(until > 14 * 60_000L && until <= 15 * 60_000L, String.valueOf(until));

    // All of it is kept with the world.
    Play.restart();
    data = Play.data();
    assertEquals(fresh, data.numberOf(id));
    assertEquals(0, data.photoOf(id));
    // Fifteen minutes cannot pass during the restart, so the mute must still hold when read back
    // from the world.
    assertTrue(data.profile(id).muted());
    // The target has to rejoin to be listed on the Players page again.
    Play.player("AdmTarget");
    openAdmin();
    Play.tapWait("Players");
    Play.tapWait("AdmTarget");
    Play.tapWait("Unmute");
    assertFalse(data.profile(id).muted());
  }

  @Test
  void renumberingRefusesBadServiceAndTakenNumbers() {
    PhoneData data = Play.data();
    ServerPlayer boss = Play.admin("AdmBoss");
    ServerPlayer target = Play.player("AdmTarget");
    // The target is named by its id string, not by its name.
    String id = target.m_20149_();
    String mine = data.numberOf(target.m_20148_());
    // Each refusal is checked through the boss's notice, and the number is compared once all four
    // are done.
    Play.act(boss, Op.ADMIN_NUMBER, id, "55");
    assertEquals("isaacphone.notice.bad_number", Play.last(boss, NoticePacket.class).key());
    Play.act(boss, Op.ADMIN_NUMBER, id, "555.0199");
    assertEquals("isaacphone.notice.bad_number", Play.last(boss, NoticePacket.class).key());
    // A number held by a service line is refused with its own notice, apart from one a player
    // holds.
    Play.act(boss, Op.ADMIN_NUMBER, id, Services.all().get(0).number());
    assertEquals("isaacphone.notice.number_service", Play.last(boss, NoticePacket.class).key());
    Play.act(boss, Op.ADMIN_NUMBER, id, data.numberOf(boss.m_20148_()));
    assertEquals("isaacphone.notice.number_taken", Play.last(boss, NoticePacket.class).key());
    assertEquals(mine, data.numberOf(target.m_20148_()));
    // Dashes may be typed; the number is stored clean.
    String fresh = Play.free();
    // If fresh is "5551234", this sends "555-1234", and the stored number must come back without
    // the dash.
    Play.act(boss, Op.ADMIN_NUMBER, id, fresh.substring(0, 3) + "-" + fresh.substring(3));
    assertEquals(fresh, data.numberOf(target.m_20148_()));
  }

  @Test
  void aServiceLineIsAddedStaffedRenamedAndDeleted() {
    PhoneData data = Play.data();
    List<? extends String> lines = PhoneConfig.SERVICES.get();
    ServerPlayer staff = Play.player("AdmStaff");
    UUID id = staff.m_20148_();
    String number = Play.free();
    try {
      openAdmin();
      Play.tapWait("Serv...");
      // The header button at the same spot as the report bin opens an empty form for a new line.
      click(LEFT + WIDTH - 12, TOP + 10);
      Play.run("type Taxi");
      // The number field sits 75 px below the top, and the name was typed into the field focused
      // first.
      click(LEFT + 20, TOP + 75);
      // Digits another line holds are refused, and the form stays a new one.
      String taken = Services.all().get(0).number();
      Play.run("type " + taken);
      // Save sits 13 px in from the right. A refused save leaves the new-line form showing, so no
      // line was made.
      click(LEFT + WIDTH - 13, TOP + 10);
      assertTrue(Play.screen().contains("Make the first"), Play.screen());
      click(LEFT + 20, TOP + 75);
      Play.run("key 269");
      // The loop runs once per digit of the taken number before the free number is typed.
      for (int i = 0; i < taken.length(); i++) Play.run("key 259");
      Play.run("type " + number);
      Play.take(staff);
      click(LEFT + WIDTH - 13, TOP + 10);
      Services.Service taxi = Services.find(number);
      assertEquals("Taxi", taxi.name());
      // A player not yet staff sees the line with false as its third field, and true once added.
      assertTrue(Play.last(staff, HelloPacket.class).services().contains(new HelloPacket.Service(number, "Taxi", false)));

      // Staff: picked from the players, kept with the world, taken off with the row's bin.
      Play.tapWait("Add staff");
      Play.tapWait("AdmStaff");
      // Staff are kept per line under its duty, not under its number.
      assertEquals(java.util.Set.of(id), data.staff(taxi.duty()));
      assertTrue(Play.last(staff, HelloPacket.class).services().contains(new HelloPacket.Service(number, "Taxi", true)));
      Play.restart();
      data = Play.data();
      assertEquals(java.util.Set.of(id), data.staff(taxi.duty()));
      staff = Play.player("AdmStaff");
      openAdmin();
      Play.tapWait("Serv...");
      Play.tapWait("Taxi");
      int row = Play.at("AdmStaff")[1];
      click(LEFT + WIDTH - 16, row + 4);
      // Removing staff also arms on the first tap and acts on the second.
      click(LEFT + WIDTH - 16, row + 4);
      assertEquals(java.util.Set.of(), data.staff(taxi.duty()));
      assertTrue(Play.last(staff, HelloPacket.class).services().contains(new HelloPacket.Service(number, "Taxi", false)));

      // Renamed in place: same number and duty.
      click(LEFT + 20, TOP + 42);
      Play.run("key 269");
      for (int i = 0; i < 4; i++) Play.run("key 259");
      Play.run("type Cab Co");
      click(LEFT + WIDTH - 13, TOP + 10);
      // The whole record compares equal, so the rename kept the number and the duty and only
      // changed the name.
      assertEquals(new Services.Service(number, taxi.duty(), "Cab Co"), Services.find(number));
      // Deleting the line drops its staff too.
      Play.tapWait("Add staff");
      // Staff are added again so deleting the line can be seen dropping them.
      Play.tapWait("AdmStaff");
      // The wheel brings the delete button, below the staff rows, into reach.
      Play.run("scroll 200 150 -3");
      Play.run("wait 10");
      Play.tapWait("Delete ser...");
      Play.tapWait("Tap again ...");
      assertNull(Services.find(number));
      assertEquals(java.util.Set.of(), data.staff(taxi.duty()));
    } finally {
      PhoneConfig.SERVICES.set(lines);
    }
  }

  @Test
  void serviceLinesMustBeWellFormedUniqueNotAPlayersAndAtMostTwenty() {
    List<? extends String> lines = PhoneConfig.SERVICES.get();
    PhoneData data = Play.data();
    ServerPlayer boss = Play.admin("AdmBoss");
    String taken = Services.all().get(0).number();
    try {
      // The empty first field asks for a new line, and the value is "number|name".
      Play.act(boss, Op.ADMIN_SERVICE, "", taken + "|Again");
      assertEquals("isaacphone.notice.service_taken", Play.last(boss, NoticePacket.class).key());
      Play.act(boss, Op.ADMIN_SERVICE, "", data.numberOf(boss.m_20148_()) + "|Mine");
      assertEquals("isaacphone.notice.number_player", Play.last(boss, NoticePacket.class).key());
      Play.act(boss, Op.ADMIN_SERVICE, "", "555.0111|Dots");
      assertEquals("isaacphone.notice.admin_bad", Play.last(boss, NoticePacket.class).key());
      // A line with no name after the bar is refused like a badly formed number.
      Play.act(boss, Op.ADMIN_SERVICE, "", "5550111|");
      assertEquals("isaacphone.notice.admin_bad", Play.last(boss, NoticePacket.class).key());
      assertEquals(lines, PhoneConfig.SERVICES.get());
      // Staff must be a known player, put on by an admin.
      ServerPlayer viewer = Play.player("AdmViewer");
      String duty = Services.find(taken).duty();
      // A copy fixes the before state, whatever set data.staff hands back.
      java.util.Set<UUID> before = java.util.Set.copyOf(data.staff(duty));
      // A non-admin cannot make anyone staff, not even themself.
      Play.act(viewer, Op.ADMIN_STAFF_ADD, taken, viewer.m_20149_());
      // A random UUID matches no known player, so even an admin's request is ignored.
      Play.act(boss, Op.ADMIN_STAFF_ADD, taken, UUID.randomUUID().toString());
      assertEquals(before, data.staff(duty));
      // Renaming a line may keep its number.
      Play.act(boss, Op.ADMIN_SERVICE, taken, taken + "|Renamed");
      assertEquals("Renamed", Services.find(taken).name());
      // Fills up to Services.MOST. With 3 lines and a MOST of 20, this adds 7770103 through
      // 7770119.
      for (int n = Services.all().size(); n < Services.MOST; n++) Play.act(boss, Op.ADMIN_SERVICE, "", (7770100 + n) + "|Line " + n);
      assertEquals(Services.MOST, Services.all().size());
      // 7770199 lies outside the filler numbers, so the refusal can only be for a full list and
      // not for a taken number.
      Play.act(boss, Op.ADMIN_SERVICE, "", "7770199|One more");
      assertEquals("isaacphone.notice.admin_full", Play.last(boss, NoticePacket.class).key());
      assertEquals(Services.MOST, Services.all().size());
    } finally {
      PhoneConfig.SERVICES.set(lines);
    }
  }

  @Test
  void serverAppsAreSavedSentToEveryoneKeptAndDeleted() {
    ServerPlayer boss = Play.admin("AdmBoss");
    ServerPlayer viewer = Play.player("AdmViewer");
    Play.take(viewer);
    // An id of -1 saves a new app. Kind 2 is a link button and kind 0 a command button.
    save(boss, app(-1, "Shop", new AppsPacket.Button("Rules", 2, "example.com/rules"),
        new AppsPacket.Button("Spawn", 0, "spawn {player}")));
    assertEquals("isaacphone.notice.app_saved", Play.last(boss, NoticePacket.class).key());
    AppsPacket.Entry seen = shop(Play.last(viewer, AppsPacket.class));
    // Links reach everyone (with a scheme added); command texts only reach admins.
    assertEquals(List.of(new AppsPacket.Button("Rules", 2, "https://example.com/rules"),
        new AppsPacket.Button("Spawn", 0, "")), seen.buttons());
    // Only the admin's copy of the app keeps the command text.
    assertEquals("spawn {player}", shop(Play.last(boss, AppsPacket.class)).buttons().get(1).value());
    int id = seen.id();

    Play.restart();
    viewer = Play.player("AdmViewer");
    // The viewer rejoins after the restart and is sent an app with the same id, so apps are saved
    // with the world.
    assertEquals(id, shop(Play.last(viewer, AppsPacket.class)).id());
    Play.openPhone();
    Play.library();
    assertTrue(Play.screen().contains(" Shop\n"), Play.screen());
    Play.run("key 256");
    Play.run("wait 10");

    // Players leave in the restart, so the boss must be made to join as admin again.
    boss = Play.admin("AdmBoss");
    // Saving under the existing id replaces the app, and the change reaches the viewer.
    save(boss, app(id, "Shop", new AppsPacket.Button("Rules", 2, "https://example.com/new")));
    assertEquals("https://example.com/new", shop(Play.last(viewer, AppsPacket.class)).buttons().get(0).value());
    // A non-admin's delete leaves the app in the data.
    Play.act(viewer, Op.APP_DELETE, String.valueOf(id), "");
    assertNotNull(Play.data().app(id));
    Play.act(boss, Op.APP_DELETE, String.valueOf(id), "");
    assertNull(Play.data().app(id));
    assertTrue(Play.last(viewer, AppsPacket.class).apps().stream().noneMatch(a -> a.id() == id));
  }

  @Test
  void serverAppRulesNeedAnAdminANameAndRoomAndKeepSixButtons() {
    ServerPlayer boss = Play.admin("AdmBoss");
    ServerPlayer viewer = Play.player("AdmViewer");
    PhoneData data = Play.data();
    // The apps already there are kept aside so the loop at the end deletes only what this test
    // added.
    List<PhoneData.ServerApp> kept = List.copyOf(data.apps());
    int before = kept.size();
    // A non-admin's save is ignored; the count check below covers both this and the blank name.
    save(viewer, app(-1, "Sneaky"));
    save(boss, app(-1, "  "));
    assertEquals("isaacphone.notice.app_name", Play.last(boss, NoticePacket.class).key());
    assertEquals(before, data.apps().size());
    AppsPacket.Button[] many = new AppsPacket.Button[8];
    for (int i = 0; i < 8; i++) many[i] = new AppsPacket.Button("B" + i, 0, "say " + i);
    save(boss, app(-1, "Many", many));
    // Eight buttons go in, and the saved app keeps only the first AppsPacket.BUTTONS of them.
    assertEquals(AppsPacket.BUTTONS, data.apps().get(data.apps().size() - 1).buttons().size());
    // Fills to ServerApps.MAX with plain apps, so the next save finds no room.
    for (int n = data.apps().size(); n < ServerApps.MAX; n++) save(boss, app(-1, "Filler " + n));
    save(boss, app(-1, "Ninth"));
    assertEquals("isaacphone.notice.app_full", Play.last(boss, NoticePacket.class).key());
    assertEquals(ServerApps.MAX, data.apps().size());
    for (PhoneData.ServerApp a : List.copyOf(data.apps())) {
      // Records are compared by equality with the apps kept aside, so only the newly added ones
      // are deleted.
      if (!kept.contains(a)) Play.act(boss, Op.APP_DELETE, String.valueOf(a.id()), "");
    }
  }

  // ---- helpers ----

  private static AppsPacket.Entry app(int id, String name, AppsPacket.Button... buttons) {
    // Only the id, name and buttons vary. Each app gets the same fixed values for the other
    // fields.
    return new AppsPacket.Entry(id, name, 1, 1, "Welcome", "Things to do", List.of(buttons));
  }

  /** The player's client saves an app, as the app editor does. */
  private static void save(ServerPlayer p, AppsPacket.Entry entry) {
    // The packet is handled as though it came from p's client, and one tick lets the server
    // process it before any check.
    Net.CHANNEL.receive(p, new AppSavePacket(entry));
    Play.ticks(1);
  }

  private static AppsPacket.Entry shop(AppsPacket packet) {
    // orElseThrow fails the test if no Shop app was sent.
    return packet.apps().stream().filter(a -> a.name().equals("Shop")).findFirst().orElseThrow();
  }

  /** The player's client uploads a small PNG as its profile photo. */
  private static void uploadPhoto(ServerPlayer p) throws Exception {
    Net.CHANNEL.receive(p, new UploadPacket(7, 0, 1, 0, Play.png(16, 16)));
    // One tick lets the server store the upload before the photo id is read.
    Play.ticks(1);
  }

  /** Opens the phone, swipes to the app library and opens the Admin app. */
  private static void openAdmin() {
    Play.openPhone();
    Play.library();
    Play.tapWait("Admin");
  }

  /** What a row shows at its right end, beside its label ("" if nothing). */
  private static String beside(String label) {
    // Only the label's y is used, to match rows drawn on the same line.
    int y = Play.at(label)[1];
    // The screen command gives one line per drawn string, in the form "x y text".
    for (String line : Play.run("screen")) {
      // The limit of 3 keeps any spaces inside the text in its last part.
      String[] p = line.split(" ", 3);
      // Same y and drawn right of the phone's middle: that is the row's value. For example, "180
      // 60 12" beside a label at y 60 gives "12" when LEFT + WIDTH / 2 is below 180.
      if (p.length == 3 && p[1].equals(String.valueOf(y)) && Integer.parseInt(p[0]) > LEFT + WIDTH / 2) return p[2];
    }
    // Nothing drawn on the right, as for an empty report inbox, gives an empty string.
    return "";
  }

  /** Taps chip i of the n under a report card, whose labels are drawn at labelY. */
  private static void chip(int i, int n, int labelY) {
    // The n chips share the card width less 11 px at each side and 4 px between chips. With a
    // WIDTH of 160, three chips are (160 - 22 - 8) / 3 = 43 px wide.
    int cw = (WIDTH - 22 - 4 * (n - 1)) / n;
    // Clicks the centre of chip i. In the same example, chip 1 is clicked at LEFT + 11 + 47 + 21 =
    // LEFT + 79.
    click(LEFT + 11 + i * (cw + 4) + cw / 2, labelY);
  }

  private static void click(int x, int y) {
    Play.run("click " + x + " " + y);
    // The short wait lets each tap be handled before the next step looks at the screen.
    Play.run("wait 3");
  }

  /**
   * Wheels the open list down until the row showing text sits above the add box, where it takes a
   * tap (other classes leave any number of players online above it).
   */
  private static void reveal(String text) {
    // Gives up after 40 wheel steps without failing. The tap that follows is what fails if the row
    // never came up.
    for (int i = 0; i < 40; i++) {
      for (String line : Play.run("screen")) {
        String[] p = line.split(" ", 3);
        // The text must match a drawn string exactly, and its y must be at or above TOP + 150.
        if (p.length == 3 && p[2].equals(text) && Integer.parseInt(p[1]) <= TOP + 150) return;
      }
      // One wheel step down at a point over the list, then a wait so the page settles before the
      // next screen read.
      Play.run("scroll 200 150 -1");
      Play.run("wait 10");
    }
  }
}
