package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.Test;

/**
 * Phone numbers ({@link Numbers}): cleaning, validity, display and minting.
 */
class NumbersTest {
  @Test
  void cleanKeepsOnlyAsciiDigitsInOrder() {
    assertEquals("5550100", Numbers.clean(" 555-0100 "));
    assertEquals("15550100123", Numbers.clean("+1 (555) 010-0123"));
    // Keypad codes lose * and #; letters and Thai digits go, so a Thai keypad never makes a number.
    assertEquals("06", Numbers.clean("*#06#"));
    assertEquals("", Numbers.clean("call \u0e55\u0e55\u0e55"));
    assertEquals("", Numbers.clean(null));
  }

  @Test
  void validTakesThreeToTenAsciiDigitsOnly() {
    assertTrue(Numbers.valid("911"));
    assertTrue(Numbers.valid("5550100123"));
    // The hidden caller's "", too short, too long, a dash, Thai digits.
    for (String bad : new String[] {"", "91", "55501001234", "555-0100", "\u0e559\u0e551", null}) {
      assertFalse(Numbers.valid(bad), String.valueOf(bad));
    }
  }

  @Test
  void prettyGroupsDigitsAndLeavesOtherTextAlone() {
    assertEquals("911", Numbers.pretty("911"));
    assertEquals("1234", Numbers.pretty("1234"));
    assertEquals("555-0100", Numbers.pretty("5550100"));
    assertEquals("5-550-1001", Numbers.pretty("55501001"));
    assertEquals("555-010-0123", Numbers.pretty("5550100123"));
    // Keypad text and the hidden caller come back unchanged.
    assertEquals("*#06#", Numbers.pretty("*#06#"));
    assertEquals("", Numbers.pretty(""));
    // Every valid length fits the 13-character number boxes (digits, dash, space) and cleans back.
    for (int len = 3; len <= 10; len++) {
      String n = "9876543210".substring(0, len), shown = Numbers.pretty(n);
      assertTrue(shown.length() <= 13 && shown.matches("[0-9 -]+"), shown);
      assertEquals(n, Numbers.clean(shown));
    }
  }

  @Test
  void randomMintsSevenDigitsWithFirstDigitTwoToNine() {
    RandomSource r = RandomSource.create(47);
    Set<Character> firsts = new HashSet<>();
    for (int i = 0; i < 2000; i++) {
      String n = Numbers.random(r);
      assertTrue(n.length() == 7 && Numbers.valid(n) && n.charAt(0) >= '2', n);
      firsts.add(n.charAt(0));
    }
    // Every first digit 2-9 comes up, so the space is the full 8,000,000.
    assertEquals(8, firsts.size(), firsts.toString());
  }
}
