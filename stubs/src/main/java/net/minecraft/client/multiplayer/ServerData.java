// Stand-in for Minecraft's ServerData (not the real class): a multiplayer server entry.
package net.minecraft.client.multiplayer;

public class ServerData {
  /** ip (server address) */
  public String f_105363_;

  /** Stand-in ctor. */
  public ServerData(String ip) {
    this.f_105363_ = ip;
  }
}
