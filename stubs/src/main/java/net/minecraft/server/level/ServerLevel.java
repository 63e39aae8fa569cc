// Stand-in for Minecraft's ServerLevel (not the real class): a server dimension. The nether and
// the end share the overworld's level data (time, weather), as the game does.
// Extra: ServerLevel(MinecraftServer, ResourceKey<Level>).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
  private final ServerChunkCache chunkSource = new ServerChunkCache();
  private final DimensionDataStorage dataStorage;

  public ServerLevel(MinecraftServer server, ResourceKey<Level> dim) {
    super(dim, false);
    ServerLevel overworld = server.m_129783_();
    if (dim != f_46428_ && overworld != null) {
      levelData = overworld.levelData();
      ownsData = false;
    }
    String folder = dim == f_46428_ ? "data" : dim == f_46429_ ? "DIM-1/data" : dim == f_46430_ ? "DIM1/data"
        : "dimensions/" + dim.m_135782_().m_135827_() + "/" + dim.m_135782_().m_135815_() + "/data";
    dataStorage = new DimensionDataStorage(server.m_129843_(LevelResource.f_78182_).resolve(folder));
  }

  /** players */
  public List<ServerPlayer> m_6907_() {
    List<ServerPlayer> out = new ArrayList<>();
    for (Entity e : entities()) if (e instanceof ServerPlayer p) out.add(p);
    return out;
  }

  /** getAllEntities (a copy) */
  public Iterable<Entity> m_8583_() {
    return entities();
  }

  /** getChunkSource */
  public ServerChunkCache m_7726_() {
    return chunkSource;
  }

  /** getDataStorage */
  public DimensionDataStorage m_8895_() {
    return dataStorage;
  }

  /** sendParticles: nothing is shown. */
  public <T extends ParticleOptions> int m_8767_(T p, double x, double y, double z, int count, double dx,
      double dy, double dz, double speed) {
    return 0;
  }

  /** sendParticles to one player: nothing is shown. */
  public <T extends ParticleOptions> boolean m_8624_(ServerPlayer to, T p, boolean force, double x, double y,
      double z, int count, double dx, double dy, double dz, double speed) {
    return false;
  }
}
