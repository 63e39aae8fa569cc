// Stand-in for Forge's Mod (not the real annotation): marks the mod entry class; standin.Loader
// finds it, and the EventBusSubscriber classes, by scanning the mod's classes.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
  /** The mod id. */
  String value();

  /** Registers the class's static @SubscribeEvent methods on a bus. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface EventBusSubscriber {
    Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

    String modid() default "";

    Bus bus() default Bus.FORGE;

    enum Bus {
      FORGE,
      MOD
    }
  }
}
