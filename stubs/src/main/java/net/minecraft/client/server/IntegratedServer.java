// Stand-in for Minecraft's IntegratedServer (not the real class): the single-player server is the
// stand-in MinecraftServer on a world folder.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
  public IntegratedServer(Path worldDir) {
    super(worldDir);
  }
}
