// Stand-in for Minecraft's LevelResource (not the real class): a path inside the world folder.
// Extra: id().
package net.minecraft.world.level.storage;

public class LevelResource {
  /** ROOT: the world folder itself. */
  public static final LevelResource f_78182_ = new LevelResource(".");

  private final String id;

  public LevelResource(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }
}
