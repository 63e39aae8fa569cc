// Stand-in for Minecraft's MinecraftServer (not the real class; not abstract here): a world folder
// with three levels, a player list and the commands, run on the caller's thread.
// Extras: MinecraftServer(Path worldDir); runTasks() drains the execute queue (tasks queued while
// draining wait for the next call); tick() = the config file watcher (standin.Loader.watchConfigs),
// runTasks, then one tick of every level (time, weather);
// save() writes every dirty SavedData; getLevel(dim).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import standin.Loader;

public class MinecraftServer {
  private final Path worldDir;
  private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
  private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
  private final PlayerList playerList;
  private final Commands commands;

  public MinecraftServer(Path worldDir) {
    this.worldDir = worldDir;
    // The overworld first: the other two share its level data.
    levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
    levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_));
    levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_));
    playerList = new PlayerList(this);
    commands = new Commands();
  }

  /** Queues a task for the server thread (run by runTasks). */
  public void execute(Runnable task) {
    synchronized (tasks) {
      tasks.add(task);
    }
  }

  /** Runs the tasks queued so far. */
  public void runTasks() {
    int n;
    synchronized (tasks) {
      n = tasks.size();
    }
    for (int i = 0; i < n; i++) {
      Runnable r;
      synchronized (tasks) {
        r = tasks.poll();
      }
      if (r == null) break;
      r.run();
    }
  }

  /** One server tick: edited config files, queued tasks, then time and weather of every level. */
  public void tick() {
    Loader.watchConfigs();
    runTasks();
    for (ServerLevel level : levels.values()) level.tick();
  }

  /** Writes every dirty saved data of every level. */
  public void save() {
    for (ServerLevel level : levels.values()) level.m_8895_().save();
  }

  /** overworld */
  public ServerLevel m_129783_() {
    return levels.get(Level.f_46428_);
  }

  public @Nullable ServerLevel getLevel(ResourceKey<Level> dim) {
    return levels.get(dim);
  }

  /** getAllLevels */
  public Iterable<ServerLevel> m_129785_() {
    return new ArrayList<>(levels.values());
  }

  /** getPlayerList */
  public PlayerList m_6846_() {
    return playerList;
  }

  /** getWorldPath */
  public Path m_129843_(LevelResource res) {
    return worldDir.resolve(res.id()).normalize();
  }

  /** getCommands */
  public Commands m_129892_() {
    return commands;
  }
}
