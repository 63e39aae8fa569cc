package com.valderio.phone.client;

import com.valderio.phone.client.skin.Skins;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.BirdPacket;
import com.valderio.phone.net.Net;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side state of the Pink Bird app: the feed, an author's posts and the open thread.
 */
public final class BirdClient {

  public static final List<BirdPacket.Post> feed = new ArrayList<>();
  public static final List<BirdPacket.Post> authored = new ArrayList<>();
  public static final List<BirdPacket.Post> thread = new ArrayList<>();

  public static boolean feedMore;
  public static boolean feedLoaded;
  public static boolean authorMore;
  public static boolean authorLoaded;
  public static boolean threadLoaded;
  public static boolean threadGone;

  /**
   * Whether the Bird app is being looked at.
   */
  public static boolean watching;
  /**
   * Badge count of new posts that arrived while the app was not being watched, capped at 99.
   */
  public static int unseen;
  /**
   * New posts prepended since the feed was last read.
   */
  public static int fresh;

  public static @Nullable BirdPacket.Account me;

  /**
   * Who the author screen is showing. Pages for any other author are ignored.
   */
  public static @Nullable BirdPacket.Account author;
  public static int authorId;

  /**
   * The open thread; pages for any other thread are ignored.
   */
  public static int threadId = -1;

  private static boolean loading;

  private BirdClient() {
  }

  public static void received(BirdPacket page) {
    // Modes: 0 feed page, 1 author page, 2 thread, 3 new post, 4 changed posts, 5 deleted post id,
    // 6 reply notice, 7 account change. Other modes are ignored.
    switch (page.mode()) {
      case BirdPacket.FEED -> {
        // A context of 0 marks a first page. Later pages follow more(), which sends the last
        // post's id.
        if (page.context() == 0) {
          // A first page starts the feed over.
          feed.clear();
          fresh = 0;
        }
        append(feed, page.posts());
        feedMore = page.more();
        feedLoaded = true;
        // Clearing this lets more() ask for the next page.
        loading = false;
      }
      case BirdPacket.AUTHOR -> {
        // Drops a late page for an author who is no longer the one opened.
        if (page.account() == null || page.account().id() != authorId) return;
        author = page.account();
        if (page.context() == 0) authored.clear();
        append(authored, page.posts());
        authorMore = page.more();
        authorLoaded = true;
        loading = false;
      }
      case BirdPacket.THREAD -> {
        // A thread always arrives whole, so it replaces the list instead of appending.
        if (page.context() != threadId) return;
        thread.clear();
        thread.addAll(page.posts());
        threadLoaded = true;
        threadGone = false;
      }
      case BirdPacket.NEW -> {
        // The new post is the first entry in posts.
        if (page.posts().isEmpty()) return;
        var post = page.posts().get(0);

        // Only grow a column that has already been loaded.
        if (feedLoaded && indexOf(feed, post.id()) < 0) {
          // Below the pinned posts, not on top of them.
          feed.add(pins(), post);
          if (!post.mine()) fresh++;
        }
        // The author column has no pinned run, so the new post goes straight to the top.
        if (authorLoaded && post.account() == authorId && indexOf(authored, post.id()) < 0)
          authored.add(0, post);

        // Someone else's post counts toward the badge only while the app is not being watched.
        if (!post.mine() && !watching) unseen = Math.min(99, unseen + 1);
        // While watching, tell the server the post was seen.
        if (watching) PhoneClient.act(ActionPacket.Op.BIRD_SEEN, String.valueOf(post.id()));
      }
      case BirdPacket.UPDATE -> {
        for (var post : page.posts()) {
          // Read before replace(thread, ...) overwrites the old reply count.
          var before = replies(post.id());
          int feedIndex = indexOf(feed, post.id());
          // Re-place the post if it is new to the feed and pinned, or already there and its pin
          // flipped. An unpinned post not in the feed is left out.
          if (feedLoaded && (feedIndex < 0 ? post.pinned() : feed.get(feedIndex).pinned() != post.pinned()))
            repin(post);
          replace(feed, post);
          replace(authored, post);
          replace(thread, post);
          // The open thread's reply count changed, so ask for it again.
          if (post.id() == threadId && before >= 0 && before != post.replies())
            Net.toServer(ActionPacket.of(ActionPacket.Op.BIRD_THREAD, String.valueOf(threadId)));
        }
      }
      case BirdPacket.REMOVED -> {
        // For deletions, context carries the removed post's id.
        feed.removeIf(p -> p.id() == page.context());
        authored.removeIf(p -> p.id() == page.context());
        thread.removeIf(p -> p.id() == page.context());
        if (page.context() == threadId) threadGone = true;
      }
      case BirdPacket.REPLY -> {
        // No sound or popup for players without a phone.
        if (page.posts().isEmpty() || !PhoneClient.hasPhone()) return;
        var reply = page.posts().get(0);
        Tones.message();
        if (ClientConfig.POPUPS.get() && !PhoneClient.dnd())
          PhoneToast.bird(Skins.current().tr("isaacphone.bird.replied", reply.name()).getString(),
            reply.text(), reply.photo());
      }
      case BirdPacket.PROFILE -> {
        var note = page.account();
        if (note == null) return;

        // An account changed; update it everywhere it is shown.
        if (me != null && me.id() == note.id()) me = note;
        if (author != null && author.id() == note.id()) author = note;

        restyle(feed, note);
        restyle(authored, note);
        restyle(thread, note);
      }
      default -> {
      }
    }
  }

  /**
   * Where the pinned run ends: the number of pinned posts at the top of the feed.
   */
  private static int pins() {
    // Relies on pinned posts always forming one run at the top of the feed.
    int count = 0;
    while (count < feed.size() && feed.get(count).pinned()) count++;
    return count;
  }

  /**
   * Moves a post whose pin changed to the place it now belongs.
   */
  private static void repin(BirdPacket.Post post) {
    feed.removeIf(p -> p.id() == post.id());
    if (post.pinned()) {
      feed.add(0, post);
      return;
    }

    // Back among the rest: under the pins and with every newer post above it.
    int at = pins();
    while (at < feed.size() && feed.get(at).id() > post.id()) at++;
    // Past the end of a feed that still has more pages, it belongs to a page not loaded yet.
    if (at >= feed.size() && feedMore) return;
    feed.add(at, post);
  }

  private static void restyle(List<BirdPacket.Post> column, BirdPacket.Account note) {
    for (int i = 0; i < column.size(); i++)
      if (column.get(i).account() == note.id())
        column.set(i, column.get(i).as(note));
  }

  /**
   * The reply count the open thread holds for this post, or -1 when it is not in the thread.
   */
  private static int replies(int id) {
    for (var post : thread) if (post.id() == id) return post.replies();
    return -1;
  }

  private static void append(List<BirdPacket.Post> into, List<BirdPacket.Post> page) {
    // Skips ids already present, so overlapping pages never show a post twice.
    for (var post : page) if (indexOf(into, post.id()) < 0) into.add(post);
  }

  private static int indexOf(List<BirdPacket.Post> posts, int id) {
    for (int i = 0; i < posts.size(); i++) if (posts.get(i).id() == id) return i;
    return -1;
  }

  private static void replace(List<BirdPacket.Post> column, BirdPacket.Post post) {
    int at = indexOf(column, post.id());
    if (at >= 0) column.set(at, post);
  }

  public static void openFeed() {
    loading = true;
    // Opening the feed clears the badge.
    unseen = 0;
    Net.toServer(ActionPacket.of(ActionPacket.Op.BIRD_FEED, ""));
  }

  public static void more() {
    // Blocks a second request while one is pending. The last post's id serves as the cursor.
    if (loading || !feedMore || feed.isEmpty()) return;
    loading = true;
    Net.toServer(ActionPacket.of(ActionPacket.Op.BIRD_FEED,
      String.valueOf(feed.get(feed.size() - 1).id())));
  }

  public static void openAuthor(int id) {
    // Set before sending, so the reply passes the authorId check in received().
    authorId = id;
    // Keep the account shown only if it is the one being opened.
    if (author != null && author.id() != id) author = null;
    authored.clear();
    authorLoaded = false;
    authorMore = false;
    loading = true;
    Net.toServer(ActionPacket.of(ActionPacket.Op.BIRD_AUTHOR, String.valueOf(id)));
  }

  public static void moreAuthor() {
    if (loading || !authorMore || authored.isEmpty()) return;
    loading = true;
    Net.toServer(new ActionPacket(ActionPacket.Op.BIRD_AUTHOR,
      String.valueOf(authorId), String.valueOf(authored.get(authored.size() - 1).id())));
  }

  public static void openThread(int rootId) {
    // Set before sending, so the reply passes the threadId check in received().
    threadId = rootId;
    thread.clear();
    threadLoaded = false;
    threadGone = false;
    Net.toServer(ActionPacket.of(ActionPacket.Op.BIRD_THREAD, String.valueOf(rootId)));
  }

  /**
   * Flips the heart and tells the server, without waiting for it to say which way it went.
   */
  public static void like(BirdPacket.Post post) {
    // Any later mode 4 update for this post replaces this local copy.
    var flipped = post.liking(!post.liked());
    replace(feed, flipped);
    replace(authored, flipped);
    replace(thread, flipped);

    Net.toServer(ActionPacket.of(
      flipped.liked() ? ActionPacket.Op.BIRD_LIKE : ActionPacket.Op.BIRD_UNLIKE,
      String.valueOf(post.id())));
  }

  public static void reset() {
    feed.clear();
    authored.clear();
    thread.clear();
    feedLoaded = false;
    authorLoaded = false;
    threadLoaded = false;
    threadGone = false;
    watching = false;
    unseen = 0;
    fresh = 0;
    me = null;
    author = null;
    authorId = 0;
    // -1 means no thread is open, the same as the starting value.
    threadId = -1;
    loading = false;
  }
}
