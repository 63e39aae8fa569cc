// Stand-in for Minecraft's Team (not the real class): a scoreboard team.
package net.minecraft.world.scores;

public abstract class Team {
  /** getName */
  public abstract String m_5758_();
}
