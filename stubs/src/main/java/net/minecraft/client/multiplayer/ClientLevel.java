// Stand-in for Minecraft's ClientLevel (not the real class): the client's copy of a world.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
  private final ClientChunkCache chunks = new ClientChunkCache();

  /** Stand-in ctor: a client-side level of the dimension. */
  public ClientLevel(ResourceKey<Level> dim) {
    super(dim, true);
  }

  /** getChunkSource */
  public ClientChunkCache m_7726_() {
    return chunks;
  }
}
