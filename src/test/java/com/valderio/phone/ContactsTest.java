package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import com.valderio.phone.client.ui.Page;
import com.valderio.phone.client.ui.PhoneScreen;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.MessagePacket;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * Contacts: browsing the Contacts tab and copying the own number (job 23), adding, editing and
 * deleting a contact in the editor (24), favourites (25), and blocking with the blocked list and
 * its effect on direct messages (26).
 */
class ContactsTest {
  @AfterEach
  void closePhone() {
    for (int i = 0; i < 10 && Play.game().mc.f_91080_ != null; i++) Play.run("key 256");
    Play.run("wait 5");
  }

  @Test
  void contactsTabShowsMyNumberAndTappingItCopiesIt() {
    String mine = number(Play.local());
    String amy = number(phoned("T9bAmy"));
    Play.act(Play.local(), Op.SAVE, amy, "Amy Browse");
    contacts();
    String shown = Play.screen();
    assertTrue(shown.contains("My number") && shown.contains(Numbers.pretty(mine)), shown);

    Play.tap("My number");
    assertEquals(Numbers.pretty(mine), Play.game().mc.f_91068_.clipboard);
    assertTrue(Play.screen().contains("Copied"));

    // The newest saved contact ends the list and opens its card with the name and the pretty number.
    scrollDown();
    dock("Amy Browse");
    shown = Play.screen();
    assertTrue(shown.contains("Amy Browse") && shown.contains(Numbers.pretty(amy)) && shown.contains("Edit"), shown);
    Play.act(Play.local(), Op.DELETE, amy, "");
  }

  @Test
  void contactIsAddedEditedInTheEditorKeptOverARestartAndDeleted() {
    String old = number(phoned("T9bOld"));
    String now = number(phoned("T9bNew"));
    contacts();
    // The "+" in the header's top-right corner opens a blank editor, focused on the number.
    int[] f = frame();
    Play.run("click " + (f[0] + f[2] - 12) + " " + (f[1] + 10));
    Play.run("wait 5");
    String shown = Play.screen();
    assertTrue(shown.contains("Cancel") && shown.contains("Name") && shown.contains("Number"), shown);
    Play.run("type " + old);
    Play.run("key 258");
    Play.run("type Olga Edit");
    tapWait("Save");
    assertEquals("Olga Edit", contactsOf(Play.local()).get(old));

    // Edit: a new number drops the entry under the old one.
    scrollDown();
    dock("Olga Edit");
    tapWait("Edit");
    Play.run("key 258");
    for (int i = 0; i < 13; i++) Play.run("key 259");
    Play.run("type " + now);
    tapWait("Save");
    assertEquals("Olga Edit", contactsOf(Play.local()).get(now));
    assertNull(contactsOf(Play.local()).get(old));

    Play.restart();
    assertEquals("Olga Edit", contactsOf(Play.local()).get(now));
    assertNull(contactsOf(Play.local()).get(old));

    // Delete takes two taps: the first only arms it.
    contacts();
    scrollDown();
    dock("Olga Edit");
    tapWait("Delete contact");
    assertTrue(contactsOf(Play.local()).containsKey(now));
    assertFalse(Play.screen().contains("Delete contact"));
    tapWait("Tap again to delete");
    assertFalse(contactsOf(Play.local()).containsKey(now));
  }

  @Test
  void contactNumberAndNameAreCheckedByTheServer() {
    ServerPlayer eve = phoned("T9bEve");
    Play.act(eve, Op.SAVE, "12", "Too short");
    Play.act(eve, Op.SAVE, "555-0100", "  ");
    Play.act(eve, Op.SAVE, "5550101", "x".repeat(40));
    var saved = contactsOf(eve);
    assertEquals(2, saved.size(), saved.toString());
    // A blank name falls back to the pretty number; a long one is cut to 32.
    assertEquals(Numbers.pretty("5550100"), saved.get("5550100"));
    assertEquals(32, saved.get("5550101").length());
  }

  @Test
  void favouriteFromTheCardShowsInFavouritesAndGoesWithTheContact() {
    String fay = number(phoned("T9bFay"));
    Play.act(Play.local(), Op.SAVE, fay, "Fay Star");
    contacts();
    scrollDown();
    dock("Fay Star");
    tapWait("Favourite");
    assertTrue(profile(Play.local()).favorites.contains(fay));
    assertTrue(Play.screen().contains("Remove from favourites"));
    Play.run("key 256");
    Play.run("wait 5");
    assertTrue(Play.screen().contains("Favourites"));

    // The row under Favourites calls; the card opens from the row under Contacts.
    scrollDown();
    dock("Fay Star");
    tapWait("Remove from favourites");
    assertFalse(profile(Play.local()).favorites.contains(fay));

    // Only a saved contact can be pinned, and deleting the contact drops its pin.
    ServerPlayer gus = phoned("T9bGus");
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
    String bo = number(phoned("T9bBo"));
    Play.act(Play.local(), Op.SAVE, bo, "Bo Block");
    contacts();
    scrollDown();
    dock("Bo Block");
    tapWait("Block");
    assertTrue(profile(Play.local()).blocked.contains(bo));
    String shown = Play.screen();
    assertTrue(shown.contains("Blocked") && shown.contains("Unblock"), shown);

    closePhone();
    Play.openPhone();
    dock("Settings");
    scrollDown();
    tapWait("Blocked numbers");
    assertTrue(Play.screen().contains(Numbers.pretty(bo)));
    tapWait("Unblock");
    assertFalse(profile(Play.local()).blocked.contains(bo));
    assertTrue(Play.screen().contains("Nobody is blocked"));
    Play.act(Play.local(), Op.DELETE, bo, "");
  }

  @Test
  void directMessageFromABlockedNumberReachesOnlyItsSender() {
    ServerPlayer cal = phoned("T9bCal"), dan = phoned("T9bDan");
    Play.act(dan, Op.BLOCK, number(cal), "");
    Play.take(cal);
    Play.take(dan);
    Play.act(cal, Op.SEND, number(dan), "hello?");
    assertNull(Play.last(dan, MessagePacket.class));
    assertTrue(Play.last(cal, MessagePacket.class) != null);

    Play.act(dan, Op.UNBLOCK, number(cal), "");
    Play.act(cal, Op.SEND, number(dan), "now?");
    assertTrue(Play.last(dan, MessagePacket.class) != null);

    // A number that isn't one is not blocked.
    Play.act(dan, Op.BLOCK, "x1", "");
    assertTrue(profile(dan).blocked.isEmpty());
  }

  // --- helpers ---

  /** A joined player holding a phone. */
  private static ServerPlayer phoned(String name) {
    ServerPlayer p = Play.player(name);
    Play.run("give " + name + " isaacphone:phone");
    return p;
  }

  private static String number(ServerPlayer p) {
    return PhoneData.get(Host.server).numberOf(p.m_20148_());
  }

  private static PhoneData.Profile profile(ServerPlayer p) {
    return PhoneData.get(Host.server).profile(p.m_20148_());
  }

  private static java.util.Map<String, String> contactsOf(ServerPlayer p) {
    return profile(p).contacts;
  }

  /** Opens the phone on the Contacts tab (the dock's label, below the home widgets). */
  private static void contacts() {
    Play.openPhone();
    dock("Contacts");
  }

  /** Taps the last string on the screen that is the label (the dock's, below the home widgets). */
  private static void dock(String label) {
    String at = null;
    for (String line : Play.run("screen")) {
      String[] p = line.split(" ", 3);
      if (p.length == 3 && p[2].equals(label)) at = (Integer.parseInt(p[0]) + 2) + " " + (Integer.parseInt(p[1]) + 3);
    }
    if (at == null) throw new AssertionError("no " + label + " in the dock:\n" + Play.screen());
    Play.run("click " + at);
    Play.run("wait 5");
  }

  private static void tapWait(String label) {
    Play.tap(label);
    Play.run("wait 5");
  }

  /** Scrolls the open page to its end with the mouse wheel. */
  private static void scrollDown() {
    int[] f = frame();
    Play.run("scroll " + (f[0] + f[2] / 2) + " " + (f[1] + 100) + " -20");
    Play.run("wait 5");
  }

  /** The open page's left, top and width on the screen. */
  private static int[] frame() {
    try {
      Page page = ((PhoneScreen) Play.game().mc.f_91080_).page();
      int[] out = new int[3];
      String[] names = {"x", "y", "w"};
      for (int i = 0; i < 3; i++) {
        Field f = Page.class.getDeclaredField(names[i]);
        f.setAccessible(true);
        out[i] = f.getInt(page);
      }
      return out;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
