// Stand-in for Minecraft's ClientPacketListener (not the real class): the client's connection.
// Its tab list is the in-process server's online players.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import standin.Host;

public class ClientPacketListener {
  /** Stand-in ctor for the stand-in Minecraft. */
  public ClientPacketListener() {}

  /** getPlayerInfo: the tab-list entry of an online player, null when offline. */
  public @Nullable PlayerInfo m_104949_(UUID id) {
    if (Host.server == null) return null;
    ServerPlayer p = Host.server.m_6846_().m_11259_(id);
    return p == null ? null : new PlayerInfo(p.m_36316_());
  }
}
