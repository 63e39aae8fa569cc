// Stand-in for Minecraft's FormattedCharSequence (not the real class): styled code points fed to a sink.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
  /** accept: feeds (index, style, code point) to the sink; false if the sink stopped. */
  boolean m_13731_(FormattedCharSink sink);
}
