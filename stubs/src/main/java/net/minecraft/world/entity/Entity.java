// Stand-in for Minecraft's Entity (not the real class): position, rotation, id, level and tags.
// Extras: Entity(Level), setPos, setLevel (moves it between level entity lists when it was added),
// setRemoved.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

import standin.Host;

public abstract class Entity {
  private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

  /** yRotO */
  public float f_19859_;
  /** xRotO */
  public float f_19860_;
  /** xo */
  public double f_19854_;
  /** zo */
  public double f_19856_;

  private final int id = NEXT_ID.getAndIncrement();
  protected UUID uuid = UUID.randomUUID();
  private Level level;
  private double x, y, z;
  private float yRot, xRot;
  private boolean removed;
  private final Set<String> tags = new HashSet<>();
  private Team team;
  private final RandomSource random = RandomSource.m_216327_();

  public Entity(Level level) {
    this.level = level;
  }

  /** Extra: moves the entity (previous position fields are left alone). */
  public void setPos(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /** Extra: puts the entity in another level; if the old level listed it, the new one does instead. */
  public void setLevel(Level level) {
    if (this.level != null && this.level != level && this.level.removeEntity(this) && level != null) {
      level.addFreshEntity(this);
    }
    this.level = level;
  }

  /** Extra: marks the entity removed (isRemoved true, isAlive false). */
  public void setRemoved() {
    removed = true;
  }

  public UUID m_20148_() {
    return uuid;
  }

  public String m_20149_() {
    return uuid.toString();
  }

  public int m_19879_() {
    return id;
  }

  public Level m_9236_() {
    return level;
  }

  public BlockPos m_20183_() {
    return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
  }

  public ChunkPos m_146902_() {
    return new ChunkPos(Mth.m_14107_(x) >> 4, Mth.m_14107_(z) >> 4);
  }

  public double m_20185_() {
    return x;
  }

  public double m_20186_() {
    return y;
  }

  public double m_20189_() {
    return z;
  }

  /** getEyePosition */
  public Vec3 m_146892_() {
    return new Vec3(x, y + m_20236_(m_20089_()), z);
  }

  /** getLookAngle: unit vector from the yaw and pitch. */
  public Vec3 m_20154_() {
    double yaw = Math.toRadians(yRot);
    double pitch = Math.toRadians(xRot);
    double flat = Math.cos(pitch);
    return new Vec3(-Math.sin(yaw) * flat, -Math.sin(pitch), Math.cos(yaw) * flat);
  }

  /** getBbHeight */
  public float m_20206_() {
    return 1.0f;
  }

  public boolean m_213877_() {
    return removed;
  }

  public float m_146908_() {
    return yRot;
  }

  public float m_146909_() {
    return xRot;
  }

  public void m_146922_(float yaw) {
    yRot = yaw;
  }

  public void m_146926_(float pitch) {
    xRot = pitch;
  }

  public Pose m_20089_() {
    return Pose.STANDING;
  }

  /** getEyeHeight(pose) */
  public float m_20236_(Pose pose) {
    return m_20206_() * 0.85f;
  }

  public boolean m_6047_() {
    return false;
  }

  /** getYHeadRot */
  public float m_6080_() {
    return yRot;
  }

  /** getTags: the scoreboard tags (mutable). */
  public Set<String> m_19880_() {
    return tags;
  }

  public double m_20238_(Vec3 pos) {
    double dx = x - pos.f_82479_, dy = y - pos.f_82480_, dz = z - pos.f_82481_;
    return dx * dx + dy * dy + dz * dz;
  }

  public double m_20280_(Entity other) {
    double dx = x - other.x, dy = y - other.y, dz = z - other.z;
    return dx * dx + dy * dy + dz * dz;
  }

  public float m_20270_(Entity other) {
    return (float) Math.sqrt(m_20280_(other));
  }

  /** createCommandSourceStack: a plain entity runs commands with level 0 and no player. */
  public CommandSourceStack m_20203_() {
    return new CommandSourceStack(Host.server, null, 0);
  }

  /** hasPermissions */
  public boolean m_20310_(int level) {
    return false;
  }

  public Component m_5446_() {
    return Component.m_237113_(getClass().getSimpleName());
  }

  public @Nullable Team m_5647_() {
    return team;
  }

  public boolean m_6084_() {
    return !removed;
  }

  public boolean m_20159_() {
    return false;
  }

  /** sendSystemMessage: only players receive messages. */
  public void m_213846_(Component msg) {}

  public RandomSource m_217043_() {
    return random;
  }
}
