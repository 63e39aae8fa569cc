// Stand-in for Minecraft's Style (not the real class): an immutable text style (font, events, formats).
package net.minecraft.network.chat;

import java.util.EnumSet;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class Style {
  /** DEFAULT_FONT */
  public static final ResourceLocation f_131100_ = new ResourceLocation("minecraft", "default");
  /** EMPTY */
  public static final Style f_131099_ = new Style(null, null, null, EnumSet.noneOf(ChatFormatting.class));

  private final @Nullable ResourceLocation font;
  private final @Nullable ClickEvent click;
  private final @Nullable HoverEvent hover;
  private final EnumSet<ChatFormatting> formats;

  private Style(@Nullable ResourceLocation font, @Nullable ClickEvent click, @Nullable HoverEvent hover,
      EnumSet<ChatFormatting> formats) {
    this.font = font;
    this.click = click;
    this.hover = hover;
    this.formats = formats;
  }

  /** withFont */
  public Style m_131150_(ResourceLocation font) {
    return new Style(font, click, hover, formats);
  }

  /** withClickEvent */
  public Style m_131142_(ClickEvent e) {
    return new Style(font, e, hover, formats);
  }

  /** withHoverEvent */
  public Style m_131144_(HoverEvent e) {
    return new Style(font, click, e, formats);
  }

  /** Stand-in extra (MutableComponent.withStyle(format)): adds a format. */
  public Style withFormat(ChatFormatting f) {
    // Unlike the game's Style, RESET is stored as one more format instead of clearing the style,
    // and a second colour is kept beside the first instead of replacing it.
    EnumSet<ChatFormatting> set = EnumSet.copyOf(formats);
    set.add(f);
    return new Style(font, click, hover, set);
  }
}
