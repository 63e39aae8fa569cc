// Stand-in for Minecraft's CommandSourceStack (not the real class): who runs a command, with which
// permission level. Feedback goes to the player as a system message, or to stdout without one.
// Extra: CommandSourceStack(server, player, level) ctor.
package net.minecraft.commands;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.Host;

public class CommandSourceStack {
  private final MinecraftServer server;
  private final @Nullable ServerPlayer player;
  private final int level;

  public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, int level) {
    this.server = server;
    this.player = player;
    this.level = level;
  }

  /** hasPermission */
  public boolean m_6761_(int level) {
    return this.level >= level;
  }

  /** getServer */
  public MinecraftServer m_81377_() {
    return server;
  }

  /** getPlayerOrException */
  public ServerPlayer m_81375_() throws CommandSyntaxException {
    if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
    return player;
  }

  /** sendSuccess (broadcast to other operators is not done) */
  public void m_288197_(Supplier<Component> msg, boolean broadcast) {
    tell(msg.get());
  }

  /** sendFailure */
  public void m_81352_(Component msg) {
    tell(msg);
  }

  private void tell(Component msg) {
    if (player != null) Host.message(player, msg);
    else System.out.println(msg.getString());
  }

  /** withPermission: the same source at that level. */
  public CommandSourceStack m_81325_(int level) {
    return level == this.level ? this : new CommandSourceStack(server, player, level);
  }
}
