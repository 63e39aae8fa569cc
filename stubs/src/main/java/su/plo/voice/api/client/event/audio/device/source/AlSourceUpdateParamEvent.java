// Stand-in for Plasmo Voice's AlSourceUpdateParamEvent (not the real API): an OpenAL parameter about to be set (the stand-in fires it for a source's position).
package su.plo.voice.api.client.event.audio.device.source;

import su.plo.voice.api.client.audio.device.source.AlSource;

public class AlSourceUpdateParamEvent {
  private final AlSource source;
  private final int param;
  private boolean cancelled;

  public AlSourceUpdateParamEvent(AlSource source, int param) {
    this.source = source;
    this.param = param;
  }

  public AlSource getSource() {
    return source;
  }

  public int getParam() {
    return param;
  }

  public void setCancelled(boolean c) {
    cancelled = c;
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
