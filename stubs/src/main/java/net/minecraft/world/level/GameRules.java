// Stand-in for Minecraft's GameRules (not the real class): boolean rules, all true.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/**
 * Every boolean rule reads true because nothing ever fills the map, unlike Minecraft, where each
 * rule has its own default.
 */
public class GameRules {
  /** RULE_WEATHER_CYCLE */
  public static final GameRules.Key<GameRules.BooleanValue> f_46150_ = new Key<>("doWeatherCycle");

  private final Map<Key<BooleanValue>, Boolean> values = new HashMap<>();

  /** getBoolean */
  public boolean m_46207_(GameRules.Key<GameRules.BooleanValue> key) {
    return values.getOrDefault(key, true);
  }

  public static class BooleanValue {
  }

  public static final class Key<T> {
    private final String id;

    Key(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }

    @Override
    public String toString() {
      return id;
    }
  }
}
