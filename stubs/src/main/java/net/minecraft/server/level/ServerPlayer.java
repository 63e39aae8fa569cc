// Stand-in for Minecraft's ServerPlayer (not the real class): a player on the server.
// Extras: ServerPlayer(MinecraftServer, ServerLevel, GameProfile); permissionLevel (0-4, default 0,
// used by m_20310_ and createCommandSourceStack).
package net.minecraft.server.level;

import org.jetbrains.annotations.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import standin.Host;

public class ServerPlayer extends Player {
  /** server */
  public final MinecraftServer f_8924_;
  /** The operator permission level. */
  public int permissionLevel;

  private @Nullable BlockPos respawnPos;
  private ResourceKey<Level> respawnDim = Level.f_46428_;

  public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
    super(level, profile);
    this.f_8924_ = server;
  }

  /** serverLevel */
  public ServerLevel m_284548_() {
    return (ServerLevel) m_9236_();
  }

  /** getRespawnPosition: null while no bed or anchor was set. */
  public @Nullable BlockPos m_8961_() {
    return respawnPos;
  }

  /** getRespawnDimension */
  public ResourceKey<Level> m_8963_() {
    return respawnDim;
  }

  @Override
  public boolean m_20310_(int level) {
    return permissionLevel >= level;
  }

  @Override
  public CommandSourceStack m_20203_() {
    return new CommandSourceStack(f_8924_, this, permissionLevel);
  }

  @Override
  public void m_213846_(Component msg) {
    Host.message(this, msg);
  }
}
