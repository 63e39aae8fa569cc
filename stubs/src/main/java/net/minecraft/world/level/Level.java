// Stand-in for Minecraft's Level (not the real class): a dimension with its entities, time,
// weather and game rules. No blocks: every position is air in a plains biome.
// Extras (plain setters and host hooks):
//   Level(ResourceKey<Level> dim, boolean clientSide) protected ctor;
//   levelData() -> PrimaryLevelData: setGameTime/setDayTime, setRaining/setThundering,
//     setClearWeatherTime/setRainTime/setThunderTime (the same object m_6106_ returns);
//   addFreshEntity(Entity) / removeEntity(Entity) / entities();
//   tick(): one tick of game/day time and (on the server, with doWeatherCycle on) the weather
//     timers. Levels sharing another level's data (nether, end) leave the ticking to it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.PrimaryLevelData;

public abstract class Level implements BlockGetter {
  private static final ResourceLocation DIMENSION = new ResourceLocation("minecraft", "dimension");
  private static final ResourceLocation BIOME = new ResourceLocation("minecraft", "worldgen/biome");

  /** OVERWORLD */
  public static final ResourceKey<Level> f_46428_ = ResourceKey.create(DIMENSION, new ResourceLocation("minecraft", "overworld"));
  /** NETHER */
  public static final ResourceKey<Level> f_46429_ = ResourceKey.create(DIMENSION, new ResourceLocation("minecraft", "the_nether"));
  /** END */
  public static final ResourceKey<Level> f_46430_ = ResourceKey.create(DIMENSION, new ResourceLocation("minecraft", "the_end"));

  /** Every position of every level is in this biome. */
  private static final Holder<Biome> PLAINS = new Holder.Reference<>(
      ResourceKey.create(BIOME, new ResourceLocation("minecraft", "plains")),
      new Biome(0.8f, 0.4f, Biome.Precipitation.RAIN));

  /** isClientSide */
  public final boolean f_46443_;

  private final ResourceKey<Level> dimension;
  private final DimensionType dimensionType;
  private final GameRules gameRules = new GameRules();
  private final RandomSource random = RandomSource.m_216327_();
  private final List<Entity> entities = new ArrayList<>();
  protected PrimaryLevelData levelData = new PrimaryLevelData();
  /** False when the level data belongs to another level, which ticks it. */
  protected boolean ownsData = true;
  private BlockPos spawn = new BlockPos(0, 64, 0);

  protected Level(ResourceKey<Level> dim, boolean clientSide) {
    this.dimension = dim;
    this.f_46443_ = clientSide;
    if (dim == f_46429_) dimensionType = new DimensionType(false, true, true);
    else if (dim == f_46430_) dimensionType = new DimensionType(false, false, false);
    else dimensionType = new DimensionType(true, false, false);
  }

  // ---- stand-in extras ----

  public PrimaryLevelData levelData() {
    return levelData;
  }

  /** Adds an entity to this level's list (no-op when listed already). */
  public boolean addFreshEntity(Entity e) {
    if (entities.contains(e)) return false;
    entities.add(e);
    return true;
  }

  /** Takes an entity off this level's list; false when it was not listed. */
  public boolean removeEntity(Entity e) {
    return entities.remove(e);
  }

  /** A copy of the entity list. */
  public List<Entity> entities() {
    return new ArrayList<>(entities);
  }

  /** One tick: game and day time, then the weather timers (server levels, weather cycle on). */
  public void tick() {
    if (!ownsData) return;
    levelData.tickTime();
    if (!f_46443_ && gameRules.m_46207_(GameRules.f_46150_)) levelData.tickWeather();
  }

  // ---- host members ----

  /** dimension */
  public ResourceKey<Level> m_46472_() {
    return dimension;
  }

  public GameRules m_46469_() {
    return gameRules;
  }

  /** isThundering: only while it also rains. */
  public boolean m_46470_() {
    return dimensionType.f_223549_() && levelData.m_6533_() && levelData.m_6534_();
  }

  /** isRaining */
  public boolean m_46471_() {
    return dimensionType.f_223549_() && levelData.m_6533_();
  }

  public DimensionType m_6042_() {
    return dimensionType;
  }

  public LevelData m_6106_() {
    return levelData;
  }

  public long m_46467_() {
    return levelData.gameTime();
  }

  public long m_46468_() {
    return levelData.dayTime();
  }

  public RandomSource m_213780_() {
    return random;
  }

  /** getPlayerByUUID */
  public @Nullable Player m_46003_(UUID id) {
    for (Entity e : entities) if (e instanceof Player p && p.m_20148_().equals(id)) return p;
    return null;
  }

  /** getEntity(id) */
  public @Nullable Entity m_6815_(int id) {
    for (Entity e : entities) if (e.m_19879_() == id) return e;
    return null;
  }

  public int m_141937_() {
    return -64;
  }

  public int m_151558_() {
    return 320;
  }

  public void m_7106_(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {}

  public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent s, SoundSource src,
      float vol, float pitch) {}

  /** getBiome: plains everywhere. */
  public Holder<Biome> m_204166_(BlockPos pos) {
    return PLAINS;
  }

  public BlockPos m_220360_() {
    return spawn;
  }

  public int m_46803_(BlockPos pos) {
    return 15;
  }

  /** getMoonPhase */
  public int m_46941_() {
    return (int) Math.floorMod(levelData.dayTime() / 24000L, 8L);
  }

  /** hasChunk: the stand-in loads no chunks. */
  public boolean m_7232_(int cx, int cz) {
    return false;
  }
}
