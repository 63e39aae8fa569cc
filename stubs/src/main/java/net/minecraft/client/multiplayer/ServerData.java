// Stand-in for Minecraft's ServerData (not the real class): a multiplayer server entry.
package net.minecraft.client.multiplayer;

public class ServerData {
  /** ip (server address) */
  public String f_105363_;
}
