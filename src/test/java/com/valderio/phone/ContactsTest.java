package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.MessagePacket;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Contacts: browsing the Contacts tab and copying the own number, adding, editing and deleting a
 * contact in the editor, favourites, and blocking with the blocked list and its effect on direct
 * messages.
 */
class ContactsTest {
  @AfterEach
  void closePhone() {
    Play.closePhone();
  }

  @Test
  void contactsTabShowsMyNumberAndTappingItCopiesIt() {
    String mine = Play.number(Play.local());
    String amy = Play.number(Play.phone("T9bAmy"));
    Play.act(Play.local(), Op.SAVE, amy, "Amy Browse");
    contacts();
    String shown = Play.screen();
    assertTrue(shown.contains("My number") && shown.contains(Numbers.pretty(mine)), shown);

    Play.tap("My number");
    assertEquals(Numbers.pretty(mine), Play.game().mc.f_91068_.clipboard);
    assertTrue(Play.screen().contains("Copied"));

    // A saved contact's row opens its card with the name and the pretty number.
    card("Amy Browse");
    shown = Play.screen();
    assertTrue(shown.contains("Amy Browse") && shown.contains(Numbers.pretty(amy)) && shown.contains("Edit"), shown);
    Play.act(Play.local(), Op.DELETE, amy, "");
  }

  @Test
  void contactIsAddedEditedInTheEditorKeptOverARestartAndDeleted() {
    String old = Play.number(Play.phone("T9bOld"));
    String now = Play.number(Play.phone("T9bNew"));
    contacts();
    // The "+" in the header's top-right corner opens a blank editor, focused on the number.
    int[] f = Play.box();
    Play.run("click " + (f[0] + f[2] - 12) + " " + (f[1] + 10));
    Play.run("wait 5");
    String shown = Play.screen();
    assertTrue(shown.contains("Cancel") && shown.contains("Name") && shown.contains("Number"), shown);
    Play.run("type " + old);
    Play.run("key 258");
    Play.run("type Olga Edit");
    Play.tapWait("Save");
    assertEquals("Olga Edit", contactsOf(Play.local()).get(old));

    // Edit: a new number drops the entry under the old one.
    card("Olga Edit");
    Play.tapWait("Edit");
    Play.run("key 258");
    for (int i = 0; i < 13; i++) Play.run("key 259");
    Play.run("type " + now);
    Play.tapWait("Save");
    assertEquals("Olga Edit", contactsOf(Play.local()).get(now));
    assertNull(contactsOf(Play.local()).get(old));

    Play.restart();
    assertEquals("Olga Edit", contactsOf(Play.local()).get(now));
    assertNull(contactsOf(Play.local()).get(old));

    // Delete takes two taps: the first only arms it.
    contacts();
    card("Olga Edit");
    Play.tapWait("Delete contact");
    assertTrue(contactsOf(Play.local()).containsKey(now));
    assertFalse(Play.screen().contains("Delete contact"));
    Play.tapWait("Tap again to delete");
    assertFalse(contactsOf(Play.local()).containsKey(now));
  }

  @Test
  void contactNumberAndNameAreCheckedByTheServer() {
    ServerPlayer eve = Play.phone("T9bEve");
    Play.act(eve, Op.SAVE, "12", "Too short");
    Play.act(eve, Op.SAVE, "555-0100", "  ");
    Play.act(eve, Op.SAVE, "5550101", "x".repeat(40));
    Play.act(eve, Op.SAVE, "5550102", "x".repeat(31) + " yz");
    var saved = contactsOf(eve);
    assertEquals(3, saved.size(), saved.toString());
    // A blank name falls back to the pretty number; a long one is cut to 32.
    assertEquals(Numbers.pretty("5550100"), saved.get("5550100"));
    assertEquals(32, saved.get("5550101").length());
    // A gap at the 32nd character would bring one more after it, so the name stops before it.
    assertEquals("x".repeat(31), saved.get("5550102"));
  }

  @Test
  void favouriteFromTheCardShowsInFavouritesAndGoesWithTheContact() {
    String fay = Play.number(Play.phone("T9bFay"));
    Play.act(Play.local(), Op.SAVE, fay, "Fay Star");
    contacts();
    card("Fay Star");
    Play.tapWait("Favourite");
    assertTrue(profile(Play.local()).favorites.contains(fay));
    assertTrue(Play.screen().contains("Remove from favourites"));
    Play.run("key 256");
    Play.run("wait 5");
    Play.run("scroll " + (Play.box()[0] + Play.box()[2] / 2) + " " + (Play.box()[1] + 100) + " 100");
    Play.run("wait 20");
    assertTrue(Play.screen().contains("Favourites"));

    // The row under Favourites calls; the card opens from the row under Contacts.
    card("Fay Star");
    Play.tapWait("Remove from favourites");
    assertFalse(profile(Play.local()).favorites.contains(fay));

    // Only a saved contact can be pinned, and deleting the contact drops its pin.
    ServerPlayer gus = Play.phone("T9bGus");
    Play.act(gus, Op.FAVORITE, fay, "");
    assertFalse(profile(gus).favorites.contains(fay));
    Play.act(gus, Op.SAVE, fay, "Fay");
    Play.act(gus, Op.FAVORITE, fay, "");
    assertTrue(profile(gus).favorites.contains(fay));
    Play.act(gus, Op.DELETE, fay, "");
    assertFalse(profile(gus).favorites.contains(fay));
    Play.act(Play.local(), Op.DELETE, fay, "");
  }

  @Test
  void blockFromTheCardListsTheNumberAndUnblockFromTheBlockedList() {
    String bo = Play.number(Play.phone("T9bBo"));
    Play.act(Play.local(), Op.SAVE, bo, "Bo Block");
    contacts();
    card("Bo Block");
    Play.tapWait("Block");
    assertTrue(profile(Play.local()).blocked.contains(bo));
    String shown = Play.screen();
    assertTrue(shown.contains("Blocked") && shown.contains("Unblock"), shown);

    Play.closePhone();
    Play.openPhone();
    Play.tapLast("Settings");
    Play.run("wait 5");
    Play.scrollDown();
    Play.tapWait("Blocked numbers");
    assertTrue(Play.screen().contains(Numbers.pretty(bo)));
    Play.tapWait("Unblock");
    assertFalse(profile(Play.local()).blocked.contains(bo));
    assertTrue(Play.screen().contains("Nobody is blocked"));
    Play.act(Play.local(), Op.DELETE, bo, "");
  }

  @Test
  void directMessageFromABlockedNumberReachesOnlyItsSender() {
    ServerPlayer cal = Play.phone("T9bCal"), dan = Play.phone("T9bDan");
    Play.act(dan, Op.BLOCK, Play.number(cal), "");
    Play.take(cal);
    Play.take(dan);
    Play.act(cal, Op.SEND, Play.number(dan), "hello?");
    assertNull(Play.last(dan, MessagePacket.class));
    assertTrue(Play.last(cal, MessagePacket.class) != null);

    Play.act(dan, Op.UNBLOCK, Play.number(cal), "");
    Play.act(cal, Op.SEND, Play.number(dan), "now?");
    assertTrue(Play.last(dan, MessagePacket.class) != null);

    // A number that isn't one is not blocked.
    Play.act(dan, Op.BLOCK, "x1", "");
    assertTrue(profile(dan).blocked.isEmpty());
  }

  // --- helpers ---

  private static PhoneData.Profile profile(ServerPlayer p) {
    return Play.data().profile(p.m_20148_());
  }

  private static java.util.Map<String, String> contactsOf(ServerPlayer p) {
    return profile(p).contacts;
  }

  /** Opens the phone on the Contacts tab (the dock's label, below the home widgets). */
  private static void contacts() {
    Play.openPhone();
    Play.tapLast("Contacts");
    Play.run("wait 5");
  }

  /**
   * Opens a saved contact's card from its row under Saved: the list (which holds every contact Dev
   * has saved, in any order) is wheeled up from its end until the row is fully in view.
   */
  private static void card(String name) {
    int[] f = Play.box();
    String at = (f[0] + f[2] / 2) + " " + (f[1] + 100);
    Play.run("scroll " + at + " -100");
    Play.run("wait 20");
    boolean moved = false;
    for (int i = 0; i < 40 && !shows(name); i++) {
      Play.run("scroll " + at + " 1");
      Play.run("wait 10");
      moved = true;
    }
    // One notch more brings a row found at the list's top edge fully into view.
    if (moved) {
      Play.run("scroll " + at + " 1");
      Play.run("wait 10");
    }
    Play.tapLast(name);
    Play.run("wait 5");
  }

  private static boolean shows(String label) {
    for (String line : Play.run("screen")) {
      String[] p = line.split(" ", 3);
      if (p.length == 3 && p[2].equals(label)) return true;
    }
    return false;
  }
}
