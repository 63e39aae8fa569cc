// Stand-in for Plasmo Voice's ClientSourceLine (not the real API): a source line as the client knows it.
package su.plo.voice.api.client.audio.line;

import su.plo.voice.proto.data.audio.line.SourceLine;

public interface ClientSourceLine extends SourceLine {
}
