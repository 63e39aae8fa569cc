// Stand-in for Forge's DistExecutor (not the real class): runs code only on one physical side; the
// stand-in game is a client when a Minecraft instance runs in this process (standin.Host.isClient()).
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

import standin.Host;

public final class DistExecutor {
  private DistExecutor() {}

  public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
    Dist current = Host.isClient() ? Dist.CLIENT : Dist.DEDICATED_SERVER;
    if (dist == current) toRun.get().run();
  }
}
