// Stand-in for Plasmo Voice's ServerSourceLineManager (not the real API): registers and drops source lines.
package su.plo.voice.api.server.audio.line;

import java.io.InputStream;

public interface ServerSourceLineManager {
  BaseServerSourceLine.Builder<ServerSourceLine> createBuilder(Object addon, String name, String translation,
      InputStream icon, int weight);

  BaseServerSourceLine.Builder<ServerSourceLine> createBuilder(Object addon, String name, String translation,
      String iconPath, int weight);

  void unregister(ServerSourceLine line);
}
