// Stand-in for Minecraft's FormattedText (not the real class): text that can be read as a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
  /** The plain text. */
  String getString();
}
