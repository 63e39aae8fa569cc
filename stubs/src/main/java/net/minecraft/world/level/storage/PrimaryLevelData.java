// Stand-in host glue (not the real class of that name): the time and weather of a level, with
// plain setters, and the once-a-tick countdown of the weather timers as the game runs it.
package net.minecraft.world.level.storage;

import java.util.Random;

public class PrimaryLevelData implements ServerLevelData {
  private final Random random = new Random();
  private long gameTime;
  private long dayTime;
  private int clearWeatherTime;
  private int rainTime;
  private int thunderTime;
  private boolean raining;
  private boolean thundering;

  public boolean m_6533_() {
    return raining;
  }

  public boolean m_6534_() {
    return thundering;
  }

  public int m_6537_() {
    return clearWeatherTime;
  }

  public int m_6531_() {
    return rainTime;
  }

  public int m_6558_() {
    return thunderTime;
  }

  public long gameTime() {
    return gameTime;
  }

  public long dayTime() {
    return dayTime;
  }

  public void setGameTime(long t) {
    gameTime = t;
  }

  public void setDayTime(long t) {
    dayTime = t;
  }

  public void setClearWeatherTime(int t) {
    clearWeatherTime = t;
  }

  public void setRainTime(int t) {
    rainTime = t;
  }

  public void setThunderTime(int t) {
    thunderTime = t;
  }

  public void setRaining(boolean b) {
    raining = b;
  }

  public void setThundering(boolean b) {
    thundering = b;
  }

  /** One tick of game and day time. */
  public void tickTime() {
    gameTime++;
    dayTime++;
  }

  /**
   * One tick of the weather cycle: a running clear timer holds everything off (and leaves the other
   * timers about to flip once it ends); otherwise each timer counts down and flips its flag at zero,
   * and a spent timer is drawn anew.
   */
  public void tickWeather() {
    if (clearWeatherTime > 0) {
      clearWeatherTime--;
      thunderTime = thundering ? 0 : 1;
      rainTime = raining ? 0 : 1;
      thundering = false;
      raining = false;
      return;
    }
    if (thunderTime > 0) {
      if (--thunderTime == 0) thundering = !thundering;
    } else {
      thunderTime = thundering ? between(3600, 15600) : between(12000, 180000);
    }
    if (rainTime > 0) {
      if (--rainTime == 0) raining = !raining;
    } else {
      rainTime = raining ? between(12000, 24000) : between(12000, 180000);
    }
  }

  private int between(int min, int max) {
    return min + random.nextInt(max - min);
  }
}
