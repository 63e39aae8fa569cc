// Stand-in for Minecraft's PlayerList (not the real class): the online players.
// Extras: PlayerList(MinecraftServer); join(profile) makes a ServerPlayer at the overworld spawn
// and adds it (fires no event); remove(player) marks it removed and takes it off the lists;
// respawn(player) puts it back at its respawn point (fires no event); getPlayerByName(name)
// (case-insensitive).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
  private final MinecraftServer server;
  private final List<ServerPlayer> players = new ArrayList<>();

  public PlayerList(MinecraftServer server) {
    this.server = server;
  }

  public ServerPlayer join(GameProfile profile) {
    ServerLevel level = server.m_129783_();
    ServerPlayer p = new ServerPlayer(server, level, profile);
    place(p, level.m_220360_());
    level.addFreshEntity(p);
    players.add(p);
    return p;
  }

  public void remove(ServerPlayer p) {
    p.setRemoved();
    if (p.m_9236_() != null) p.m_9236_().removeEntity(p);
    players.remove(p);
  }

  /**
   * Respawns the player as the game does, with no death before: at its respawn point in its respawn
   * dimension, or at the overworld's spawn when it has none. It stays the same object, items kept.
   */
  public void respawn(ServerPlayer p) {
    BlockPos pos = p.m_8961_();
    ServerLevel level = pos == null ? null : server.getLevel(p.m_8963_());
    if (level == null) {
      level = server.m_129783_();
      pos = level.m_220360_();
    }
    p.setLevel(level);
    place(p, pos);
  }

  /** Stands the player on the middle of the block at pos, with no movement from where it was. */
  private static void place(ServerPlayer p, BlockPos pos) {
    p.setPos(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
    p.f_19854_ = p.m_20185_();
    p.f_19856_ = p.m_20189_();
  }

  /** getPlayers (a copy) */
  public List<ServerPlayer> m_11314_() {
    return new ArrayList<>(players);
  }

  /** getPlayer by UUID */
  public @Nullable ServerPlayer m_11259_(UUID id) {
    for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
    return null;
  }

  public @Nullable ServerPlayer getPlayerByName(String name) {
    for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
    return null;
  }
}
