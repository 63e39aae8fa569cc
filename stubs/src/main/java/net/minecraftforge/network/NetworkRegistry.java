// Stand-in for Forge's NetworkRegistry (not the real class): makes in-process channels.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
  public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
      Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
    // Both sides run the same code here, so each must accept its own version.
    String v = version.get();
    if (!clientAccepts.test(v) || !serverAccepts.test(v))
      throw new IllegalStateException("Channel " + name + " refuses its own version " + v);
    return new SimpleChannel(name);
  }
}
