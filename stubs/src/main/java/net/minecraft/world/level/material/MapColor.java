// Stand-in for Minecraft's MapColor (not the real class): a few map colours by id, shaded into
// ABGR pixels.
package net.minecraft.world.level.material;

public class MapColor {
  private static final MapColor[] BY_ID = new MapColor[64];
  /** NONE */
  public static final MapColor f_283808_ = new MapColor(0, 0);
  /** STONE */
  public static final MapColor f_283927_ = new MapColor(11, 0x707070);
  /** WATER */
  public static final MapColor f_283864_ = new MapColor(12, 0x4040ff);

  /** col (rgb) */
  public final int f_283805_;
  public final int id;

  private MapColor(int id, int col) {
    this.id = id;
    this.f_283805_ = col;
    BY_ID[id] = this;
  }

  /** byId: NONE for ids without a colour. */
  public static MapColor m_284175_(int id) {
    return id >= 0 && id < BY_ID.length && BY_ID[id] != null ? BY_ID[id] : f_283808_;
  }

  /** calculateRGBColor: the colour scaled by the brightness, as opaque ABGR (0 for NONE). */
  public int m_284280_(MapColor.Brightness b) {
    if (this == f_283808_) return 0;
    int m = b.f_283785_;
    int r = (f_283805_ >> 16 & 255) * m / 255;
    int g = (f_283805_ >> 8 & 255) * m / 255;
    int bl = (f_283805_ & 255) * m / 255;
    return 0xff000000 | bl << 16 | g << 8 | r;
  }

  public enum Brightness {
    LOW(180),
    NORMAL(220),
    HIGH(255);

    /** modifier */
    public final int f_283785_;

    Brightness(int modifier) {
      f_283785_ = modifier;
    }
  }
}
