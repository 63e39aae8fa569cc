// Stand-in for Forge's PlayerEvent (not the real class; extends Event directly): player events
// fired on the Forge bus.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class PlayerEvent extends Event {
  private final Player player;

  public PlayerEvent(Player player) {
    this.player = player;
  }

  public Player getEntity() {
    return player;
  }

  public static class PlayerLoggedInEvent extends PlayerEvent {
    public PlayerLoggedInEvent(Player player) {
      super(player);
    }
  }

  public static class PlayerLoggedOutEvent extends PlayerEvent {
    public PlayerLoggedOutEvent(Player player) {
      super(player);
    }
  }

  public static class PlayerRespawnEvent extends PlayerEvent {
    public PlayerRespawnEvent(Player player) {
      super(player);
    }
  }

  public static class PlayerChangedDimensionEvent extends PlayerEvent {
    public PlayerChangedDimensionEvent(Player player) {
      super(player);
    }
  }

  /** The player starts tracking (seeing) the target entity. */
  public static class StartTracking extends PlayerEvent {
    private final Entity target;

    public StartTracking(Player player, Entity target) {
      super(player);
      this.target = target;
    }

    public Entity getTarget() {
      return target;
    }
  }
}
