// Stand-in for Forge's FMLJavaModLoadingContext (not the real class): the mod bus is
// standin.Host.MOD_BUS.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

import standin.Host;

public class FMLJavaModLoadingContext {
  private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

  public static FMLJavaModLoadingContext get() {
    return INSTANCE;
  }

  public IEventBus getModEventBus() {
    return Host.MOD_BUS;
  }
}
