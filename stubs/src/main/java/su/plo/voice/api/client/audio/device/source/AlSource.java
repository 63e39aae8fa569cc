// Stand-in for Plasmo Voice's AlSource (not the real API): an OpenAL source handle (the stand-in's is a real AL source when there is an OpenAL context).
package su.plo.voice.api.client.audio.device.source;

public interface AlSource {
  long getPointer();

  int getChannels();
}
