// Stand-in for Forge's PacketDistributor (not the real class): resolves the players a packet goes to.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PacketDistributor<T> {
  /** One player. */
  public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p));

  /** Every player in the entity's level, the entity itself excepted. */
  public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(e -> {
    List<ServerPlayer> out = new ArrayList<>();
    if (e.m_9236_() instanceof ServerLevel level) {
      for (ServerPlayer p : level.m_6907_()) {
        if (p != e) out.add(p);
      }
    }
    return out;
  });

  private final Function<T, List<ServerPlayer>> targets;

  private PacketDistributor(Function<T, List<ServerPlayer>> targets) {
    this.targets = targets;
  }

  public PacketTarget with(Supplier<T> input) {
    return new PacketTarget(() -> targets.apply(input.get()));
  }

  public static class PacketTarget {
    private final Supplier<List<ServerPlayer>> players;

    PacketTarget(Supplier<List<ServerPlayer>> players) {
      this.players = players;
    }

    /** Extra for SimpleChannel: the players this target reaches now. */
    public List<ServerPlayer> players() {
      return players.get();
    }
  }
}
