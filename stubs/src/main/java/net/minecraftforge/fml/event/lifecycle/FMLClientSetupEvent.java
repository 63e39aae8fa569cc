// Stand-in for Forge's FMLClientSetupEvent (not the real class): fired on the mod bus by standin.Loader.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
  public FMLClientSetupEvent() {}
}
