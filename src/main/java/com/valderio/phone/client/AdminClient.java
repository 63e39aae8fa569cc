/*
 * Holds the client's copy of the Admin app's data. open() asks the server with an ADMIN_OPEN
 * action, received() swaps in each page the server sends, and the lookups search the four lists.
 */
package com.valderio.phone.client;

import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.AdminPacket;
import com.valderio.phone.net.Net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side copy of what the server sent for the Admin app.
 */
public final class AdminClient {

  public static final List<AdminPacket.Setting> settings = new ArrayList<>();
  public static final List<AdminPacket.Report> reports = new ArrayList<>();
  public static final List<AdminPacket.Player> players = new ArrayList<>();
  public static final List<AdminPacket.Service> services = new ArrayList<>();

  /**
   * Whether the first grant has arrived yet, since an empty setting list is ambiguous between "loading" and "nothing to show".
   */
  public static boolean loaded;

  private AdminClient() {
  }

  /**
   * Each list is cleared before it is refilled, so a page replaces the previous one instead of
   * merging with it, and entries missing from the new page disappear.
   */
  public static void received(AdminPacket page) {
    settings.clear();
    settings.addAll(page.settings());
    reports.clear();
    reports.addAll(page.reports());
    players.clear();
    players.addAll(page.players());
    services.clear();
    services.addAll(page.services());
    loaded = true;
  }

  @Nullable
  public static AdminPacket.Service service(String number) {
    // Returns the first service whose number matches, or null when there is none, as before any
    // page has arrived.
    for (var s : services) if (s.number().equals(number)) return s;
    return null;
  }

  public static void open() {
    Net.toServer(ActionPacket.of(ActionPacket.Op.ADMIN_OPEN));
  }

  @Nullable
  public static AdminPacket.Setting setting(String key) {
    for (var s : settings) if (s.key().equals(key)) return s;
    return null;
  }

  @Nullable
  public static AdminPacket.Player player(UUID who) {
    for (var p : players) if (p.id().equals(who)) return p;
    return null;
  }

  /**
   * Clears loaded as well, so an empty list reads as still loading again.
   */
  public static void reset() {
    settings.clear();
    reports.clear();
    players.clear();
    services.clear();
    loaded = false;
  }
}
