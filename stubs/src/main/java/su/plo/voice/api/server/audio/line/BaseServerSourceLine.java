// Stand-in for Plasmo Voice's BaseServerSourceLine (not the real API): a source line and its builder.
package su.plo.voice.api.server.audio.line;

import su.plo.voice.proto.data.audio.line.SourceLine;

public interface BaseServerSourceLine extends SourceLine {
  interface Builder<T> {
    Builder<T> setDefaultVolume(double v);

    /** Registers the line and returns it. */
    T build();
  }
}
