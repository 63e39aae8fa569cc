// Stand-in for Minecraft's Options (not the real class): the vanilla key mappings the mod reads,
// the language code, the camera type and the field of view, all in memory.
package net.minecraft.client;

import java.util.Arrays;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

public class Options {
  /** hideGui */
  public boolean f_92062_;
  /** keyInventory */
  public final KeyMapping f_92092_ = key("key.inventory", 69);
  /** keySwapOffhand */
  public final KeyMapping f_92093_ = key("key.swapOffhand", 70);
  /** keyDrop */
  public final KeyMapping f_92094_ = key("key.drop", 81);
  /** keyUse (right mouse button) */
  public final KeyMapping f_92095_ = key("key.use", KeyMapping.MOUSE - 1);
  /** keyAttack (left mouse button) */
  public final KeyMapping f_92096_ = key("key.attack", KeyMapping.MOUSE);
  /** keyPickItem (middle mouse button) */
  public final KeyMapping f_92097_ = key("key.pickItem", KeyMapping.MOUSE - 2);
  /** keyChat */
  public final KeyMapping f_92098_ = key("key.chat", 84);
  /** keyTogglePerspective */
  public final KeyMapping f_92103_ = key("key.togglePerspective", 294);
  /** keyMappings: every mapping; Forge's RegisterKeyMappingsEvent appends the mod's. */
  public KeyMapping[] f_92059_ = {f_92096_, f_92095_, f_92094_, f_92092_, f_92098_, f_92097_, f_92093_, f_92103_};
  /** languageCode */
  public String f_92075_ = "en_us";
  /** Stand-in extra: the field of view option's value in degrees (the game's fov(), 70 by default). */
  public int fov = 70;
  private CameraType cameraType = CameraType.FIRST_PERSON;

  /** Stand-in ctor for the stand-in Minecraft. */
  public Options() {}

  private static KeyMapping key(String name, int code) {
    return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, code, "key.categories.gameplay");
  }

  /** Stand-in glue: adds a mapping to keyMappings (as Forge does for registered ones). */
  public void addKeyMapping(KeyMapping key) {
    if (Arrays.asList(f_92059_).contains(key)) return;
    f_92059_ = Arrays.copyOf(f_92059_, f_92059_.length + 1);
    f_92059_[f_92059_.length - 1] = key;
  }

  /** setCameraType */
  public void m_92157_(CameraType t) {
    cameraType = t;
  }

  /** getCameraType */
  public CameraType m_92176_() {
    return cameraType;
  }
}
