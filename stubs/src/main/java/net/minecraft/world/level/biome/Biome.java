// Stand-in for Minecraft's Biome (not the real class): temperature, downfall and what falls.
// Extra: Biome(temperature, downfall, precipitation).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
  private final float temperature;
  private final Biome.ClimateSettings climate;
  private final Biome.Precipitation precipitation;

  public Biome(float temperature, float downfall, Biome.Precipitation precipitation) {
    this.temperature = temperature;
    this.climate = new ClimateSettings(downfall);
    this.precipitation = precipitation;
  }

  public Biome.ClimateSettings getModifiedClimateSettings() {
    return climate;
  }

  /** getPrecipitationAt */
  public Biome.Precipitation m_264600_(BlockPos pos) {
    return precipitation;
  }

  /** getBaseTemperature */
  public float m_47554_() {
    return temperature;
  }

  /** f_47683_ is the downfall. */
  public record ClimateSettings(float f_47683_) {}

  public enum Precipitation {
    NONE,
    RAIN,
    SNOW
  }
}
