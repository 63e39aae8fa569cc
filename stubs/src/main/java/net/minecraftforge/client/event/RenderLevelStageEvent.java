// Stand-in for Forge's RenderLevelStageEvent (not the real class): a stage of world drawing ended.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
  private final Stage stage;
  private final float partialTick;

  public RenderLevelStageEvent(Stage stage, float partialTick) {
    this.stage = stage;
    this.partialTick = partialTick;
  }

  public Stage getStage() {
    return stage;
  }

  public float getPartialTick() {
    return partialTick;
  }

  /**
   * Only AFTER_LEVEL exists here; Forge's Stage also has other stages, such as AFTER_SKY.
   */
  public static class Stage {
    /** AFTER_LEVEL */
    public static final Stage AFTER_LEVEL = new Stage("after_level");

    private final String name;

    private Stage(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
