// Stand-in for Minecraft's SoundEvents (not the real class): dummy sound constants (no sound is played).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
  private static final ResourceLocation REGISTRY = new ResourceLocation("minecraft", "sound_event");

  public static final Holder.Reference<SoundEvent> f_12170_ = ref("f_12170_");
  public static final Holder.Reference<SoundEvent> f_12210_ = ref("f_12210_");
  public static final Holder.Reference<SoundEvent> f_12211_ = ref("f_12211_");
  public static final Holder.Reference<SoundEvent> f_12212_ = ref("f_12212_");
  public static final Holder.Reference<SoundEvent> f_12215_ = ref("f_12215_");
  public static final Holder.Reference<SoundEvent> f_12216_ = ref("f_12216_");
  public static final Holder.Reference<SoundEvent> f_12218_ = ref("f_12218_");
  public static final Holder.Reference<SoundEvent> f_12490_ = ref("f_12490_");
  public static final SoundEvent f_144243_ = new SoundEvent(new ResourceLocation("standin", "f_144243_"));

  private static Holder.Reference<SoundEvent> ref(String name) {
    // Each id is the field's name in the "standin" namespace, not the game's sound id, so code
    // reading a sound's location gets this name.
    ResourceLocation id = new ResourceLocation("standin", name);
    return new Holder.Reference<>(ResourceKey.create(REGISTRY, id), new SoundEvent(id));
  }
}
