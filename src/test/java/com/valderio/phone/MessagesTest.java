package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valderio.phone.client.Gallery;
import com.valderio.phone.client.ui.Page;
import com.valderio.phone.client.ui.PhoneScreen;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.HelloPacket;
import com.valderio.phone.net.ImageAskPacket;
import com.valderio.phone.net.ImagePacket;
import com.valderio.phone.net.LivePacket;
import com.valderio.phone.net.MessagePacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.NewsPacket;
import com.valderio.phone.net.NoticePacket;
import com.valderio.phone.net.NotePacket;
import com.valderio.phone.net.PatchPacket;
import com.valderio.phone.net.TypingPacket;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * Messages, driven as players use them: jobs 27 (inbox, compose), 28 (open a conversation), 29 (send
 * a text and its rules), 30 (typing), 31 (reactions), 32 (reporting), 33 (clearing), 34 (places),
 * 35 (live location), 36 (contact cards), 37 (voice messages refused without voice), 38 (photos)
 * and 41 (news).
 */
class MessagesTest {
  @AfterEach
  void close() {
    for (int i = 0; i < 10 && Minecraft.m_91087_().f_91080_ != null; i++) {
      Play.run("key 256");
      Play.run("wait 5");
    }
  }

  @Test
  void inboxListsConversationsAndComposeOpensAChatByNumber() {
    ServerPlayer ann = phoned("MsgInbox");
    Play.act(ann, Op.SEND, number(Play.local()), "knock");
    messages();
    assertTrue(screen().contains("knock"), screen());

    compose(number(ann));
    String s = screen();
    assertTrue(s.contains(Numbers.pretty(number(ann))), s);
    assertTrue(s.contains("knock"), s);
  }

  @Test
  void openingAConversationLoadsItsHistoryAndMarksItRead() {
    ServerPlayer ann = phoned("MsgOpen");
    String me = number(Play.local());
    Play.act(ann, Op.SEND, me, "first line");
    Play.act(ann, Op.SEND, me, "second");
    PhoneData.Chat chat = data().findChat(ann.m_20148_(), Play.local().m_20148_());
    assertEquals(2, chat.unread(Play.local().m_20148_()));

    messages();
    row("second");
    Play.run("wait 10");
    String s = screen();
    assertTrue(s.contains("first line") && s.contains("second"), s);
    assertEquals(0, chat.unread(Play.local().m_20148_()));

    // A line arriving while the chat is open is shown and stays read.
    Play.act(ann, Op.SEND, me, "third");
    assertTrue(screen().contains("third"));
    assertEquals(0, chat.unread(Play.local().m_20148_()));
  }

  @Test
  void aTypedTextReachesTheOtherPlayerAndSurvivesARestart() {
    ServerPlayer ann = phoned("MsgSend");
    compose(number(ann));
    Play.run("type see you");
    Play.run("key 257");
    MessagePacket got = last(ann, MessagePacket.class);
    assertEquals("see you", got.line().text());
    assertEquals(number(Play.local()), got.thread());
    assertFalse(got.mine());
    close();

    Play.restart();
    compose(number(ann));
    assertTrue(screen().contains("see you"), screen());
  }

  @Test
  void sendingRulesGuardSpamBannedWordsLinksAndBadTargets() {
    ServerPlayer ann = phoned("MsgRulesA");
    ServerPlayer bob = phoned("MsgRulesB");
    String to = number(bob);
    List<? extends String> words = PhoneConfig.BANNED_WORDS.get();
    boolean links = PhoneConfig.BLOCK_LINKS.get();
    try {
      PhoneConfig.BANNED_WORDS.set(List.of("heck"));
      PhoneConfig.BLOCK_LINKS.set(true);
      Play.act(ann, Op.SEND, to, "what the HECK, see www.example.com now");
      assertEquals("what the ****, see *** now", last(bob, MessagePacket.class).line().text());
    } finally {
      PhoneConfig.BANNED_WORDS.set(new ArrayList<>(words));
      PhoneConfig.BLOCK_LINKS.set(links);
    }

    // Blank text is dropped; the spam guard lets a burst through, then says slow down.
    Play.take(bob);
    Play.act(ann, Op.SEND, to, "   ");
    for (int i = 0; i < PhoneConfig.BURST.get() + 1; i++) Play.act(ann, Op.SEND, to, "spam " + i);
    assertEquals(PhoneConfig.BURST.get() - 1, of(Play.take(bob), MessagePacket.class).size());
    assertEquals("isaacphone.notice.slow", last(ann, NoticePacket.class).key());

    // No number, one's own number, and no phone are refused with a reason.
    ServerPlayer cid = phoned("MsgRulesC");
    Play.act(cid, Op.SEND, "9999999999", "hello?");
    assertEquals("isaacphone.notice.no_number", last(cid, NoticePacket.class).key());
    Play.act(cid, Op.SEND, number(cid), "me");
    assertEquals("isaacphone.notice.self", last(cid, NoticePacket.class).key());
    ServerPlayer dan = Play.player("MsgRulesD");
    Play.act(dan, Op.SEND, to, "no phone");
    assertEquals("isaacphone.notice.no_phone", last(dan, NoticePacket.class).key());
    assertTrue(of(Play.take(bob), MessagePacket.class).isEmpty());
  }

  @Test
  void typingInTheChatFieldShowsTheHintOnTheOtherSide() {
    ServerPlayer ann = phoned("MsgType");
    compose(number(ann));
    Play.run("type h");
    TypingPacket hint = last(ann, TypingPacket.class);
    assertEquals(number(Play.local()), hint.thread());

    Play.act(ann, Op.TYPING, number(Play.local()), "");
    assertTrue(screen().contains("typing…"), screen());

    // Hints are throttled to one a second, and a blocker never sees them.
    Play.take(ann);
    Play.act(Play.local(), Op.TYPING, number(ann), "");
    assertNull(last(ann, TypingPacket.class));
    ServerPlayer bob = phoned("MsgTypeB");
    Play.act(ann, Op.BLOCK, number(bob), "");
    Play.act(bob, Op.TYPING, number(ann), "");
    assertNull(last(ann, TypingPacket.class));
  }

  @Test
  void reactingToABubbleTellsItsAuthor() {
    ServerPlayer ann = phoned("MsgReact");
    Play.act(ann, Op.SEND, number(Play.local()), "hey");
    compose(number(ann));
    int[] b = bubble("hey");
    // The react chip beside the bubble opens the tray; the first reaction is picked.
    click(b[0] + b[2] + 9, b[1] + 7);
    int[] f = frame();
    int trayX = Math.max(b[0], f[0] + 4);
    int trayY = b[1] - 22 < f[1] + 23 ? b[1] + 15 + 3 : b[1] - 22;
    click(trayX + 3 + 7, trayY + 9);

    PatchPacket patch = last(ann, PatchPacket.class);
    assertNotNull(patch, "no patch");
    assertTrue(patch.toMine());
    assertEquals(0, patch.react());
    assertEquals(1, patch.reactions()[0]);
    PhoneData.Chat chat = data().findChat(ann.m_20148_(), Play.local().m_20148_());
    assertEquals(0, chat.reaction(chat.last(ann.m_20148_()).id(), Play.local().m_20148_()));
  }

  @Test
  void reportingNeedsTwoTapsAndAlertsOperators() {
    ServerPlayer ann = phoned("MsgReport");
    Play.act(ann, Op.SEND, number(Play.local()), "rude");
    assertTrue(last(ann, MessagePacket.class).mine());
    compose(number(ann));
    int[] b = bubble("rude");
    int before = data().reports().size();
    click(b[0] + b[2] + 23, b[1] + 7);
    assertEquals(before, data().reports().size());
    List<String> out = click(b[0] + b[2] + 23, b[1] + 7);
    assertEquals(before + 1, data().reports().size());
    assertTrue(out.contains("[chat] Dev reported MsgReport: rude"), out.toString());

    // A second report of the same line only counts once; one's own lines can't be reported.
    String id = String.valueOf(last(ann, MessagePacket.class).line().id());
    Play.act(Play.local(), Op.REPORT, number(ann), id);
    Play.act(ann, Op.REPORT, number(Play.local()), id);
    assertEquals(before + 1, data().reports().size());
  }

  @Test
  void clearingAChatHidesItForMeOnly() {
    ServerPlayer ann = phoned("MsgClear");
    Play.act(ann, Op.SEND, number(Play.local()), "wipe me");
    messages();
    int[] row = at("wipe me");
    int[] f = frame();
    int rowTop = row[1] - 17;
    click(f[0] + f[2] - 8, rowTop + 15);
    assertTrue(screen().contains("Delete this chat?"), screen());
    click(f[0] + f[2] - 8, rowTop + 15);
    assertFalse(screen().contains("\nwipe me"), screen());

    PhoneData.Chat chat = data().findChat(ann.m_20148_(), Play.local().m_20148_());
    assertTrue(chat.visible(Play.local().m_20148_()).isEmpty());
    assertFalse(chat.visible(ann.m_20148_()).isEmpty());
  }

  @Test
  void sharingAPlaceSendsItAndTappingItNavigates() {
    ServerPlayer ann = phoned("MsgPlace");
    compose(number(ann));
    attach();
    Play.tap("Location");
    MessagePacket got = last(ann, MessagePacket.class);
    assertEquals(2, got.line().kind());
    var pos = Play.local().m_20183_();
    assertTrue(got.line().text().startsWith(pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_()
        + "|minecraft:overworld|"), got.line().text());

    Play.tap("Location");
    assertTrue(screen().contains("Navigation started"), screen());
    Play.tap("Navigating");
    assertTrue(screen().contains("Navigation stopped"), screen());

    // With places off the share is refused.
    boolean places = PhoneConfig.PLACES.get();
    try {
      PhoneConfig.PLACES.set(false);
      Play.act(ann, Op.SHARE_PLACE, number(Play.local()), "");
      assertEquals("isaacphone.notice.no_places", last(ann, NoticePacket.class).key());
    } finally {
      PhoneConfig.PLACES.set(places);
    }
  }

  @Test
  void liveLocationIsFollowedUntilTheSenderStopsIt() {
    ServerPlayer ann = phoned("MsgLive");
    compose(number(ann));
    attach();
    Play.tap("Live location");
    Play.tap("For 15 minutes");
    MessagePacket marker = last(ann, MessagePacket.class);
    assertEquals(6, marker.line().kind());
    assertEquals("900", marker.line().text());

    String thread = number(Play.local());
    Play.act(ann, Op.LIVE_WATCH, thread, String.valueOf(marker.line().id()));
    LivePacket live = last(ann, LivePacket.class);
    assertFalse(live.ended());
    assertEquals(Play.local().m_20183_().m_123341_(), live.x());

    Play.tap("Stop sharing");
    assertTrue(last(ann, LivePacket.class).ended());
    PatchPacket frozen = last(ann, PatchPacket.class);
    assertEquals(marker.line().id(), frozen.id());
    assertTrue(Integer.parseInt(frozen.text()) < 900);

    Play.act(ann, Op.LIVE_WATCH, thread, String.valueOf(marker.line().id()));
    assertEquals("isaacphone.notice.live_over", last(ann, NoticePacket.class).key());
  }

  @Test
  void aContactCardIsSharedAndOpensTheContact() {
    ServerPlayer ann = phoned("MsgCard");
    ServerPlayer bob = phoned("MsgCardB");
    Play.act(Play.local(), Op.SAVE, number(bob), "Card Bob");
    compose(number(ann));
    attach();
    Play.tap("Contact card");
    Play.run("wait 10");
    Play.tap("Card Bob");
    MessagePacket card = last(ann, MessagePacket.class);
    assertEquals(3, card.line().kind());
    assertEquals(number(bob) + "|Card Bob|" + bob.m_20148_(), card.line().text());

    Play.run("wait 10");
    Play.tap("Card Bob");
    Play.run("wait 10");
    assertEquals("ContactPage", page().getClass().getSimpleName());

    Play.act(ann, Op.SHARE_CARD, number(Play.local()), "12");
    assertEquals("isaacphone.notice.bad_number", last(ann, NoticePacket.class).key());
  }

  @Test
  void voiceMessagesAreRefusedWithoutAVoiceBackend() {
    ServerPlayer ann = Play.player("MsgVoice");
    Play.run("give MsgVoice isaacphone:phone");
    assertEquals(0, last(ann, HelloPacket.class).noteSeconds());
    Play.take(ann);
    Play.act(ann, Op.NOTE_START, number(Play.local()), "");
    Play.act(ann, Op.NOTE_SEND, "", "");
    assertNull(last(ann, NotePacket.class));
    assertNull(last(ann, MessagePacket.class));
  }

  @Test
  void aPhotoFromTheGalleryIsSentAndOnlyMembersMayFetchIt() throws IOException, InterruptedException {
    ServerPlayer ann = phoned("MsgPhoto");
    ServerPlayer eve = phoned("MsgPhotoE");
    BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(img, "png", png);
    Gallery.write(png.toByteArray());

    compose(number(ann));
    attach();
    Play.tap("Photo");
    Play.run("wait 10");
    int[] mine = at("My photos");
    click(mine[0] + 4, mine[1] + 16);
    MessagePacket got = null;
    // The picture is shrunk off the game thread: give it real time.
    for (int i = 0; i < 250 && got == null; i++) {
      Thread.sleep(20);
      Play.run("wait 1");
      got = last(ann, MessagePacket.class);
    }
    assertNotNull(got, "no photo arrived");
    assertEquals(5, got.line().kind());
    int id = Integer.parseInt(got.line().text());

    Net.CHANNEL.receive(ann, new ImageAskPacket(id));
    Play.ticks(1);
    assertTrue(last(ann, ImagePacket.class).data().length > 0);
    Net.CHANNEL.receive(eve, new ImageAskPacket(id));
    Play.ticks(1);
    assertEquals(0, last(eve, ImagePacket.class).data().length);
  }

  @Test
  void newsIsAnnouncedAndReadingItClearsTheBadge() {
    ServerPlayer ann = phoned("MsgNews");
    Play.run("/phone announce Market opens");
    NewsPacket pushed = last(ann, NewsPacket.class);
    assertEquals(1, pushed.mode());
    assertEquals("Market opens", pushed.items().get(0).text());
    assertTrue(data().unseenNews(Play.local().m_20148_()) > 0);

    messages();
    Play.tap("News");
    Play.run("wait 10");
    assertTrue(screen().contains("Market opens"), screen());
    assertEquals(0, data().unseenNews(Play.local().m_20148_()));
    close();
    Play.restart();
    assertEquals(0, data().unseenNews(Play.local().m_20148_()));
  }

  // --- helpers ---

  private static ServerPlayer phoned(String name) {
    ServerPlayer p = Play.player(name);
    Play.run("give " + name + " isaacphone:phone");
    Play.take(p);
    return p;
  }

  private static PhoneData data() {
    return PhoneData.get(Host.server);
  }

  private static String number(ServerPlayer p) {
    return data().numberOf(p.m_20148_());
  }

  /** What the phone's page draws now (toasts beside the phone left out). */
  private static String screen() {
    int[] f = frame();
    StringBuilder out = new StringBuilder();
    for (String line : Play.run("screen")) {
      String[] p = line.split(" ", 3);
      if (p.length == 3 && p[0].matches("\\d+") && Integer.parseInt(p[0]) < f[0] + f[2]) out.append('\n').append(p[2]);
    }
    return out.toString();
  }

  private static <T> T last(ServerPlayer p, Class<T> type) {
    return Play.last(p, type);
  }

  private static <T> List<T> of(List<Object> packets, Class<T> type) {
    List<T> out = new ArrayList<>();
    for (Object o : packets) if (type.isInstance(o)) out.add(type.cast(o));
    return out;
  }

  /** Opens the phone on the Messages inbox. */
  private static void messages() {
    Play.openPhone();
    Play.tap("Messages");
    Play.run("wait 10");
    // The pointer moves off the rows, onto the status strip.
    int[] f = frame();
    click(f[0] + 4, f[1] - 6);
  }

  /** From the inbox: compose, type the number and press Enter. */
  private static void compose(String number) {
    messages();
    int[] f = frame();
    click(f[0] + f[2] - 10, f[1] + 8);
    Play.run("type " + number);
    Play.run("key 257");
    Play.run("wait 10");
  }

  /** Opens an inbox row by its preview, tapping its avatar (the rest of a hovered row is its delete chip). */
  private static void row(String preview) {
    click(frame()[0] + 10, at(preview)[1] - 2);
    Play.run("wait 10");
  }

  /** Opens the chat's attach menu. */
  private static void attach() {
    int[] f = frame();
    click(f[0] + 14, f[1] + f[3] - 13);
  }

  private static List<String> click(int x, int y) {
    return Play.run("click " + x + " " + y);
  }

  /** Where a string is drawn on the open screen. */
  private static int[] at(String text) {
    for (String line : Play.run("screen")) {
      String[] p = line.split(" ", 3);
      if (p.length == 3 && p[2].equals(text)) return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }
    throw new AssertionError("no \"" + text + "\" on the screen:\n" + screen());
  }

  /** A one-line text bubble: x, y, width. */
  private static int[] bubble(String text) {
    int[] t = at(text);
    return new int[] {t[0] - 6, t[1] - 3, text.length() * 6 + 12};
  }

  private static Page page() {
    return ((PhoneScreen) Minecraft.m_91087_().f_91080_).page();
  }

  /** The open page's frame: x, y, w, h. */
  private static int[] frame() {
    try {
      int[] out = new int[4];
      String[] names = {"x", "y", "w", "h"};
      for (int i = 0; i < 4; i++) {
        Field fd = Page.class.getDeclaredField(names[i]);
        fd.setAccessible(true);
        out[i] = fd.getInt(page());
      }
      return out;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
