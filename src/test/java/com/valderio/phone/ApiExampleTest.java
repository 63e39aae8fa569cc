package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The basic phone switched off (with its recipe and creative-tab entry) and an add-on's phone, skin
 * and app, through the example add-on in example/, installed in this run.
 */
class ApiExampleTest {
  @Test
  void theExampleSwitchesTheBasicPhoneOffSoItsRecipeAndTabEntryAreGone() {
    assertEquals(List.of(), Play.run("list"));
    // Switched on again: the tab asks on every build, the recipe waits for the next server start.
    PhoneApi.basicPhone(() -> true);
    try {
      assertEquals(List.of("tools isaacphone:phone"), Play.run("list"));
      Play.restart();
      assertEquals(List.of("recipe isaacphone:phone", "tools isaacphone:phone"), Play.run("list"));
    } finally {
      PhoneApi.basicPhone(() -> false);
    }
  }

  @Test
  void theExamplesPhoneOpensInItsSkinWithItsAppInTheLibrary() {
    Play.run("give phoneexample:phone");
    Play.run("use");
    Play.run("wait 10");
    try {
      // The skin draws its own home, and names the day its own way (the example's lang file).
      String home = Play.screen();
      assertTrue(home.contains(" Sol 1"), home);
      Play.library();
      Play.tapWait("Hello");
      assertTrue(Play.screen().contains(" Hello from the example"), Play.screen());
    } finally {
      Play.closePhone();
    }
  }
}
