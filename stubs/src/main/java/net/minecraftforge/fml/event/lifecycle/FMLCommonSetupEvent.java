// Stand-in for Forge's FMLCommonSetupEvent (not the real class): fired on the mod bus by standin.Loader.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
  public FMLCommonSetupEvent() {}
}
