package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.AppSavePacket;
import com.valderio.phone.net.AppsPacket;
import com.valderio.phone.net.Net;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * Server apps: an admin's app saved through
 * AppSavePacket, kept in the world's data across a restart and removed with APP_DELETE; a link
 * cut so its stored value stays within AppsPacket's 256.
 */
class ServerAppsTest {
  private static final String ADMIN = "AppAdm47", USER = "AppUser47";

  @Test
  void adminSavesAnAppThatSurvivesARestartAndIsDeleted() {
    ServerPlayer user = Play.player(USER);
    ServerPlayer admin = Play.admin(ADMIN);
    Play.take(user);
    List<AppsPacket.Button> buttons = List.of(new AppsPacket.Button("Warp", 0, "/warp {player}"),
        new AppsPacket.Button("Site", 2, "example.org"));
    // A player not in the admin list saves nothing.
    Net.CHANNEL.receive(user, new AppSavePacket(entry(-1, "Nope47", buttons)));
    Play.ticks(1);
    assertNull(Play.last(user, AppsPacket.class));

    Net.CHANNEL.receive(admin, new AppSavePacket(entry(-1, "Shop47", buttons)));
    Play.ticks(1);
    AppsPacket.Entry saved = find(Play.last(admin, AppsPacket.class), "Shop47");
    assertTrue(saved.id() > 0);
    assertEquals(List.of(new AppsPacket.Button("Warp", 0, "/warp {player}"),
        new AppsPacket.Button("Site", 2, "https://example.org")), saved.buttons());
    // Everyone else gets the list too, with command texts blanked.
    assertEquals(List.of(new AppsPacket.Button("Warp", 0, ""), new AppsPacket.Button("Site", 2, "https://example.org")),
        find(Play.last(user, AppsPacket.class), "Shop47").buttons());

    Play.restart();
    admin = Play.player(ADMIN);
    assertEquals(saved, find(Play.last(admin, AppsPacket.class), "Shop47"));

    // Only an admin may delete.
    user = Play.player(USER);
    Play.take(user);
    Play.act(user, ActionPacket.Op.APP_DELETE, String.valueOf(saved.id()), "");
    assertNull(Play.last(user, AppsPacket.class));
    Play.act(admin, ActionPacket.Op.APP_DELETE, String.valueOf(saved.id()), "");
    assertNull(find(Play.last(user, AppsPacket.class), "Shop47"));
    Play.run("/phone admin remove " + ADMIN);
  }

  @Test
  void aLinkGivenHttpsIsCutToAppsPacketsCap() {
    ServerPlayer admin = Play.admin(ADMIN);
    String host = "a".repeat(AppsPacket.VALUE);
    Net.CHANNEL.receive(admin, new AppSavePacket(entry(-1, "Link47", List.of(new AppsPacket.Button("Go", 2, host)))));
    Play.ticks(1);
    // The packet crossed the wire, so the value fits 256 after https:// was put in front.
    AppsPacket.Entry saved = find(Play.last(admin, AppsPacket.class), "Link47");
    assertEquals("https://" + host.substring(0, 248), saved.buttons().get(0).value());
    Play.act(admin, ActionPacket.Op.APP_DELETE, String.valueOf(saved.id()), "");
    Play.run("/phone admin remove " + ADMIN);
  }

  private static AppsPacket.Entry entry(int id, String name, List<AppsPacket.Button> buttons) {
    return new AppsPacket.Entry(id, name, 3, 2, "Welcome", "Pick a button", buttons);
  }

  private static AppsPacket.Entry find(AppsPacket packet, String name) {
    assertNotNull(packet, "no apps packet");
    return packet.apps().stream().filter(e -> e.name().equals(name)).findFirst().orElse(null);
  }
}
