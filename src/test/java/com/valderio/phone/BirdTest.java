/*
 * Drives the Pink Bird app end to end through Play. The local phone is worked by scripted taps,
 * typing and clicks, and other joined players send actions directly. Each test then checks the
 * packets players received, the saved data in Play.data() and the text on screen. Tests run in
 * @Order order on shared server data, so the local account made in test 1 is reused later, and
 * devAccount makes it only if it is missing. Most checks follow one pattern: Play.take empties a
 * player's received packets, an action runs, and Play.last picks the newest packet of one type.
 */
package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.InputConstants;
import com.valderio.phone.client.BirdClient;
import com.valderio.phone.client.Gallery;
import com.valderio.phone.client.ui.BirdPage;
import com.valderio.phone.client.ui.BirdPostPage;
import com.valderio.phone.client.ui.BirdProfilePage;
import com.valderio.phone.client.ui.BirdThreadPage;
import com.valderio.phone.client.ui.PhotoPage;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.BirdPacket;
import com.valderio.phone.net.ImageAskPacket;
import com.valderio.phone.net.ImagePacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.NoticePacket;
import com.valderio.phone.net.SyncPacket;
import com.valderio.phone.net.UploadPacket;
import com.valderio.phone.server.Images;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Host;

/**
 * Pink Bird: sign up and profile, the feed with paging and badge, a profile's timeline, threads and
 * replies, composing with a photo or as a service, likes, deleting and reporting, pinning official
 * posts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BirdTest {
  @BeforeEach
  void fullBucket() {
    // Runs before every test, whatever its order, ahead of any sign-up or post the test makes.
    Play.fullBucket();
  }

  @Test
  @Order(1)
  void signUpInTheAppThenEditTheProfileAndAvatar() throws IOException {
    // Pat is signed up first so that a packet about the local account's saved profile can reach a
    // second player.
    ServerPlayer pat = poster("BirdPat", "birdpat", "Pat Bird");
    Play.openPhone();
    Play.tapSettled("Pink Bird");
    assertTrue(Play.screen().contains("Create account"), Play.screen());
    // The display name is typed first, Tab moves to the handle, and Return submits; the handle
    // typed as DevBird comes back lowercased as devbird.
    Play.run("type Dev Bird");
    Play.run("key " + InputConstants.KEY_TAB);
    Play.run("type DevBird");
    Play.run("key " + InputConstants.KEY_RETURN);
    Play.run("wait 3");
    assertEquals("devbird", BirdClient.me.user());
    assertEquals("Dev Bird", Play.data().accountOf(Play.local().m_20148_()).name);
    assertTrue(Play.onPage(BirdPage.class));

    // Own avatar (top right) → profile → Edit: the name grows a letter and is saved for everyone.
    int[] b = Play.box();
    // b is the phone's screen box as x, y, width and height; the point 33 px in from the right
    // edge on the top row opens the own profile, while test 5 clicks 12 px in to compose.
    Play.clickSettled(b[0] + b[2] - 33, b[1] + 10);
    assertTrue(Play.onPage(BirdProfilePage.class));
    Play.tapSettled("Edit profile");
    Play.run("type y");
    // Pat's queue is emptied here so that the newest BirdPacket after Save can only be the one the
    // save sent.
    Play.take(pat);
    Play.tapSettled("Save");
    BirdPacket card = Play.last(pat, BirdPacket.class);
    assertEquals(BirdPacket.PROFILE, card.mode());
    assertEquals("Dev Birdy", card.account().name());
    assertEquals("devbird", card.account().user());
    Play.closePhone();

    // Handles: 3 to 15 of a-z, 0-9, _; an @ and capitals are forgiven; taken ones are refused.
    ServerPlayer sam = Play.phone("BirdSam");
    // "ab" has 2 characters and "sixteen_chars_xx" has 16, so both fall outside the 3 to 15 range.
    assertEquals("isaacphone.notice.bird_user_bad", notice(sam, Op.BIRD_SIGNUP, "ab", ""));
    assertEquals("isaacphone.notice.bird_user_bad", notice(sam, Op.BIRD_SIGNUP, "sixteen_chars_xx", ""));
    // With the @ dropped and capitals lowered, @DevBird becomes devbird, which the local account
    // already holds.
    assertEquals("isaacphone.notice.bird_user_taken", notice(sam, Op.BIRD_SIGNUP, "@DevBird", ""));
    Play.act(sam, Op.BIRD_SIGNUP, "@Sam_1", "");
    assertEquals("sam_1", Play.data().accountOf(sam.m_20148_()).user);

    // A Bird avatar upload becomes the account photo; clearing it deletes the picture.
    Net.CHANNEL.receive(pat, new UploadPacket(1, 0, 1, 2, Play.png(64, 64)));
    Play.ticks(1);
    int photo = Play.data().accountOf(pat.m_20148_()).photo;
    assertTrue(photo > 0);
    assertEquals(photo, Play.last(pat, BirdPacket.class).account().photo());
    Play.act(pat, Op.BIRD_PHOTO_CLEAR, "", "");
    assertEquals(0, Play.data().accountOf(pat.m_20148_()).photo);
    // Clearing removes the picture from disk as well as from the account, since the file at
    // Images.file is gone.
    assertFalse(Files.exists(Images.file(Host.server, photo)));

    // After the restart, both the edited name and pat's handle must still be in the saved data.
    Play.restart();
    assertEquals("Dev Birdy", Play.data().accountOf(Play.local().m_20148_()).name);
    assertEquals("birdpat", Play.data().accountOf(pat.m_20148_()).user);
  }

  @Test
  @Order(2)
  void feedComesInPagesOfFifteenAndUnseenPostsMakeTheBadge() {
    devAccount();
    ServerPlayer reader = poster("BirdReader", "birdreader", "Reader");
    // Four posters with four posts each make 16 posts, one more than a page of 15, so the first
    // page must report more.
    for (int i = 1; i <= 4; i++) {
      ServerPlayer p = poster("BirdFeed" + i, "birdfeed" + i, "Feed " + i);
      // The first argument reads parent:image:service, as later tests fill each field; here it is
      // a top-level post with no picture and no service.
      for (int k = 0; k < 4; k++) Play.act(p, Op.BIRD_POST, "0:0:", "feed " + i + "." + k);
    }
    Play.act(reader, Op.BIRD_FEED, "", "");
    BirdPacket first = Play.last(reader, BirdPacket.class);
    assertEquals(BirdPacket.FEED, first.mode());
    assertTrue(first.more());
    // Pinned posts may lead the page, so only unpinned ones are counted against the page size.
    List<BirdPacket.Post> plain = first.posts().stream().filter(p -> !p.pinned()).toList();
    assertEquals(15, plain.size());
    // The 15th plain post's id is the cursor; the next page echoes it as context and holds only
    // lower ids.
    int cursor = plain.get(14).id();
    Play.act(reader, Op.BIRD_FEED, String.valueOf(cursor), "");
    BirdPacket older = Play.last(reader, BirdPacket.class);
    assertEquals(cursor, older.context());
    assertFalse(older.posts().isEmpty());
    assertTrue(older.posts().stream().allMatch(p -> p.id() < cursor));

    // The reader has seen the feed; one new post makes one unseen, until it is marked seen.
    ServerPlayer news = poster("BirdFeed1", "birdfeed1", "Feed 1");
    Play.act(news, Op.BIRD_POST, "0:0:", "fresh one");
    // Only the one post made since the reader's feed request is counted as new.
    Play.act(reader, Op.SYNC, "", "");
    assertEquals(1, Play.last(reader, SyncPacket.class).birdNew());
    int fresh = Play.data().newestPost();
    // Marking the newest post id as seen brings the count back to zero.
    Play.act(reader, Op.BIRD_SEEN, String.valueOf(fresh), "");
    Play.act(reader, Op.SYNC, "", "");
    assertEquals(0, Play.last(reader, SyncPacket.class).birdNew());

    // On the local phone: a post arriving while the app is closed shows on the app's badge.
    Play.openPhone();
    Play.tapSettled("Pink Bird");
    assertEquals(0, BirdClient.unseen);
    Play.closePhone();
    // The reader posts while the local phone is closed, and one tick delivers it, raising
    // BirdClient.unseen from 0 to 1.
    Play.act(reader, Op.BIRD_POST, "0:0:", "badge me");
    Play.ticks(1);
    assertEquals(1, BirdClient.unseen);
    Play.openPhone();
    // The badge shows as a screen line ending in a space and the count.
    assertTrue(Play.screen().lines().anyMatch(l -> l.endsWith(" 1")), Play.screen());
    Play.tapSettled("Pink Bird");
    assertEquals(0, BirdClient.unseen);
    assertTrue(Play.screen().contains("badge me"), Play.screen());
    Play.closePhone();
  }

  @Test
  @Order(3)
  void tappingAnAvatarOpensThatAccountsTimeline() {
    devAccount();
    ServerPlayer tim = poster("BirdTim", "birdtim", "Tim");
    Play.act(tim, Op.BIRD_POST, "0:0:", "timsays");
    openBird();
    // Play.at gives the screen position of the post's text, and the avatar is clicked relative to
    // it.
    int[] at = Play.at("timsays");
    // The avatar sits left of the name, 25 px above the text.
    Play.clickSettled(at[0] - 14, at[1] - 12);
    assertTrue(Play.onPage(BirdProfilePage.class));
    Play.run("wait 2");
    String shown = Play.screen();
    assertTrue(shown.contains("@birdtim") && shown.contains("timsays") && shown.contains("Tim"), shown);
    Play.closePhone();

    // An unknown account gets no answer.
    Play.take(tim);
    Play.act(tim, Op.BIRD_AUTHOR, "999999", "");
    // An empty list shows nothing at all came back, not even a notice.
    assertEquals(List.of(), Play.take(tim));
  }

  @Test
  @Order(4)
  void aReplyInAThreadReachesThePosterAndRepliesHaveNoReplies() {
    devAccount();
    ServerPlayer op = poster("BirdOp", "birdop", "Op");
    Play.act(op, Op.BIRD_POST, "0:0:", "threadme");
    int root = Play.data().newestPost();
    openBird();
    Play.tapSettled("threadme");
    assertTrue(Play.onPage(BirdThreadPage.class));
    // Op's queue is emptied so that the REPLY packet found below can only come from this reply.
    Play.take(op);
    Play.tapSettled("Reply");
    Play.run("type nice one");
    Play.run("key " + InputConstants.KEY_RETURN);
    Play.run("wait 2");
    assertTrue(Play.screen().contains("nice one"), Play.screen());
    // Op, as the poster, receives a REPLY packet whose context is the root id and whose first post
    // is the new reply.
    BirdPacket told = Play.take(op).stream().filter(o -> o instanceof BirdPacket b && b.mode() == BirdPacket.REPLY)
        .map(o -> (BirdPacket) o).findFirst().orElseThrow();
    assertEquals(root, told.context());
    assertEquals("nice one", told.posts().get(0).text());
    Play.closePhone();

    int reply = Play.data().newestPost();
    assertEquals(1, Play.data().post(root).replies);
    // Giving the reply's id as parent is refused with post_gone, so threads stay one level deep.
    assertEquals("isaacphone.notice.post_gone", notice(op, Op.BIRD_POST, reply + ":0", "deeper"));
    // Opening a reply opens its whole thread.
    Play.act(op, Op.BIRD_THREAD, String.valueOf(reply), "");
    BirdPacket thread = Play.last(op, BirdPacket.class);
    assertEquals(BirdPacket.THREAD, thread.mode());
    assertEquals(root, thread.context());
    // The thread holds the root and its single reply, reached here from the reply's id.
    assertEquals(2, thread.posts().size());
  }

  @Test
  @Order(5)
  void composeATextPostAPhotoPostAndAPostAsAService() throws IOException {
    devAccount();
    ServerPlayer fan = poster("BirdFan", "birdfan", "Fan");
    openBird();
    int[] b = Play.box();
    // 12 px in from the right on the top row is the compose button; its post goes out to fan as a
    // NEW packet.
    Play.clickSettled(b[0] + b[2] - 12, b[1] + 10);
    assertTrue(Play.onPage(BirdPostPage.class));
    Play.run("type composed");
    Play.take(fan);
    Play.tapSettled("Post");
    BirdPacket made = Play.last(fan, BirdPacket.class);
    assertEquals(BirdPacket.NEW, made.mode());
    assertEquals("composed", made.posts().get(0).text());
    assertEquals("devbird", made.posts().get(0).user());
    Play.closePhone();

    // A photo from the gallery, posted from the photo viewer.
    BufferedImage shot = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
    Gallery.save(shot);
    Play.openPhone();
    Play.tapSettled("Photos");
    b = Play.box();
    Play.clickSettled(b[0] + 10, b[1] + 21 + 20 + 6);
    assertTrue(Play.onPage(PhotoPage.class));
    // This point on the photo viewer, three eighths across and 24 px above the bottom, must open
    // BirdPostPage with the photo attached.
    Play.clickSettled(b[0] + b[2] * 3 / 8, b[1] + b[3] - 32 + 8);
    assertTrue(Play.onPage(BirdPostPage.class));
    // Typing waits until "Preparing" leaves the screen, after which the text goes in with the
    // picture.
    Play.until(() -> !Play.screen().contains("Preparing"));
    Play.run("type withpic");
    Play.take(fan);
    Play.tapSettled("Post");
    Play.until(() -> Play.last(fan, BirdPacket.class) != null);
    BirdPacket.Post pic = Play.last(fan, BirdPacket.class).posts().get(0);
    assertEquals("withpic", pic.text());
    // The post carries an image id marked as used, and the server image sent back is POST_SIDE
    // wide, although the shot was 1200 px.
    assertTrue(pic.image() > 0);
    assertTrue(Play.data().image(pic.image()).used);
    Net.CHANNEL.receive(fan, new ImageAskPacket(pic.image()));
    Play.ticks(1);
    BufferedImage got = ImageIO.read(new ByteArrayInputStream(Play.last(fan, ImagePacket.class).data()));
    assertEquals(Images.POST_SIDE, got.getWidth());
    Play.closePhone();

    // The same picture can't go on a second post, nor someone else's.
    assertEquals("isaacphone.notice.image_bad", notice(fan, Op.BIRD_POST, "0:" + pic.image() + ":", "mine now"));

    // Staff on duty post as the service's own (official) account; others may not.
    ServerPlayer cop = poster("BirdCop", "birdcop", "Cop");
    // Adding police to cop's m_19880_() set lets the 911 service field go through, while fan
    // without it gets not_staff.
    cop.m_19880_().add("police");
    Play.act(cop, Op.BIRD_POST, "0:0:911", "stay safe");
    BirdPacket.Post official = Play.last(cop, BirdPacket.class).posts().get(0);
    assertTrue(official.official() && official.mine());
    assertEquals("police", official.user());
    assertEquals("isaacphone.notice.not_staff", notice(fan, Op.BIRD_POST, "0:0:911", "fake"));
  }

  @Test
  @Order(6)
  void theHeartLikesAndUnlikesForEveryone() {
    devAccount();
    ServerPlayer liked = poster("BirdLiked", "birdliked", "Liked");
    Play.act(liked, Op.BIRD_POST, "0:0:", "likeme");
    int id = Play.data().newestPost();
    openBird();
    int[] at = Play.at("likeme");
    Play.take(liked);
    // The heart is on the rail under a one-line post.
    Play.clickSettled(at[0] + 35, at[1] + 18);
    BirdPacket.Post seen = Play.last(liked, BirdPacket.class).posts().get(0);
    assertEquals(id, seen.id());
    assertEquals(1, seen.likes());
    // Liked is false in the copy fan received because the like came from the local player, whose
    // id is now in the post's likes set.
    assertFalse(seen.liked());
    assertTrue(Play.data().post(id).likes.contains(Play.local().m_20148_()));
    // A second tap at the same point takes the like back, dropping the count from 1 to 0.
    Play.clickSettled(at[0] + 35, at[1] + 18);
    assertEquals(0, Play.last(liked, BirdPacket.class).posts().get(0).likes());
    Play.closePhone();
  }

  @Test
  @Order(7)
  void ownPostsAreDeletedWithTwoTapsOthersAreReportedOnce() {
    devAccount();
    ServerPlayer watcher = poster("BirdWatch", "birdwatch", "Watch");
    Play.act(Play.local(), Op.BIRD_POST, "0:0:", "delme");
    int mine = Play.data().newestPost();
    openBird();
    int[] at = Play.at("delme");
    int[] b = Play.box();
    Play.take(watcher);
    // The chip sits 12 px in from the right edge, on the rail under the post; the first tap leaves
    // the post in place and the second deletes it.
    int chipX = b[0] + b[2] - 12, chipY = at[1] + 18;
    Play.clickSettled(chipX, chipY);
    assertNotNull(Play.data().post(mine));
    Play.clickSettled(chipX, chipY);
    assertNull(Play.data().post(mine));
    // Watcher learns of the removal through a REMOVED packet whose context is the deleted id.
    assertTrue(Play.take(watcher).stream().anyMatch(o -> o instanceof BirdPacket p && p.mode() == BirdPacket.REMOVED && p.context() == mine));
    Play.closePhone();

    // Someone else's post: not theirs to delete, reported once, then deleted by an operator.
    Play.act(Play.local(), Op.BIRD_POST, "0:0:", "reportme");
    int post = Play.data().newestPost();
    assertEquals("isaacphone.notice.not_yours", notice(watcher, Op.BIRD_DELETE, String.valueOf(post), ""));
    assertEquals("isaacphone.notice.reported", notice(watcher, Op.BIRD_REPORT, String.valueOf(post), ""));
    // The report is stored under chat "bird", with the post id as msg and watcher as reporter.
    assertTrue(Play.data().reports().stream().anyMatch(r -> r.chat().equals("bird") && r.msg() == post
        && r.reporter().equals(watcher.m_20148_())));
    assertEquals("isaacphone.notice.already_reported", notice(watcher, Op.BIRD_REPORT, String.valueOf(post), ""));
    Play.act(watcher, Op.BIRD_POST, "0:0:", "opdeletes");
    int theirs = Play.data().newestPost();
    // The local player deletes watcher's post, although watcher was refused with not_yours for
    // someone else's post.
    Play.act(Play.local(), Op.BIRD_DELETE, String.valueOf(theirs), "");
    assertNull(Play.data().post(theirs));
  }

  @Test
  @Order(8)
  void staffPinUpToThreeOfficialPostsToTheTopOfTheFeed() {
    ServerPlayer chief = poster("BirdChief", "birdchief", "Chief");
    // The medic entry lets chief's posts with service 112 go out officially.
    chief.m_19880_().add("medic");
    ServerPlayer other = poster("BirdOther", "birdother", "Other");
    List<Integer> posts = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      Play.act(chief, Op.BIRD_POST, "0:0:112", "notice " + i);
      posts.add(Play.data().newestPost());
    }
    // Other gets not_yours when pinning an official post that is not its own.
    assertEquals("isaacphone.notice.not_yours", notice(other, Op.BIRD_PIN, String.valueOf(posts.get(0)), ""));
    // Pins are ordered by the time they were made, so they are made a few milliseconds apart.
    for (int id : posts.subList(0, 3)) {
      // Each pin is made a few ms apart, so that the oldest pin is clear when the fourth arrives.
      Play.sleep(3);
      assertEquals("isaacphone.notice.pinned", notice(chief, Op.BIRD_PIN, String.valueOf(id), ""));
    }
    // A fourth pin pushes the oldest pin out.
    Play.take(other);
    Play.sleep(3);
    Play.act(chief, Op.BIRD_PIN, String.valueOf(posts.get(3)), "");
    // The post pinned first, posts[0], is sent to other as an UPDATE in which it is no longer
    // pinned.
    assertTrue(Play.take(other).stream().anyMatch(o -> o instanceof BirdPacket p && p.mode() == BirdPacket.UPDATE
        && p.posts().get(0).id() == posts.get(0) && !p.posts().get(0).pinned()));
    Play.act(other, Op.BIRD_FEED, "", "");
    List<Integer> top = Play.last(other, BirdPacket.class).posts().stream().limit(3).map(BirdPacket.Post::id).toList();
    // The first three feed entries are the three remaining pins, in any order, hence containsAll.
    assertTrue(top.containsAll(posts.subList(1, 4)), top + " " + posts);

    Play.act(other, Op.BIRD_POST, "0:0:", "not official");
    // A plain post, not made through a service, can't be pinned.
    assertEquals("isaacphone.notice.pin_official", notice(chief, Op.BIRD_PIN, String.valueOf(Play.data().newestPost()), ""));
    for (int id : posts.subList(1, 4)) Play.act(chief, Op.BIRD_UNPIN, String.valueOf(id), "");
    // After the three unpins, none of the four posts keeps a pinned value above zero.
    assertTrue(posts.stream().noneMatch(id -> Play.data().post(id).pinned > 0));
  }

  // ---- helpers ----

  /** A joined player with a phone and a Bird account. */
  private static ServerPlayer poster(String name, String user, String display) {
    ServerPlayer p = Play.phone(name);
    // The display name goes as the second argument, in the same way the sign-up page sends it.
    Play.act(p, Op.BIRD_SIGNUP, user, display);
    return p;
  }

  /** The local player's account, made as the join page makes it if the first test hasn't run. */
  private static void devAccount() {
    if (Play.data().accountOf(Play.local().m_20148_()) == null) Play.act(Play.local(), Op.BIRD_SIGNUP, "devbird", "Dev Bird");
    // The tick also runs when the account already exists, letting packets from earlier actions
    // arrive.
    Play.ticks(1);
  }

  /** The key of the notice an action earns the player. */
  private static String notice(ServerPlayer p, Op op, String a, String b) {
    // The queue is emptied first so that Play.last can only find a notice from this action; the
    // result is null when none came.
    Play.take(p);
    Play.act(p, op, a, b);
    NoticePacket n = Play.last(p, NoticePacket.class);
    return n == null ? null : n.key();
  }

  private static void openBird() {
    Play.openPhone();
    Play.tapSettled("Pink Bird");
    Play.run("wait 2");
    // Fails early if the app did not reach its feed page within the wait.
    assertTrue(Play.onPage(BirdPage.class));
  }
}
