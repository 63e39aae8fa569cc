// Stand-in for Forge's ServerLifecycleHooks (not the real class).
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import standin.Host;

public final class ServerLifecycleHooks {
  private ServerLifecycleHooks() {}

  public static @Nullable MinecraftServer getCurrentServer() {
    return Host.server;
  }
}
