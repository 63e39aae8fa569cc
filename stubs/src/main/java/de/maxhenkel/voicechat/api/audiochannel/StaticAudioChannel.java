// Stand-in for Simple Voice Chat's StaticAudioChannel (not the real API): audio heard without position by its target.
package de.maxhenkel.voicechat.api.audiochannel;

public interface StaticAudioChannel extends AudioChannel {
  void send(byte[] opusData);
}
