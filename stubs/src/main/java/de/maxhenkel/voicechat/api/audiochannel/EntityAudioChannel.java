// Stand-in for Simple Voice Chat's EntityAudioChannel (not the real API): audio heard around an entity.
package de.maxhenkel.voicechat.api.audiochannel;

public interface EntityAudioChannel extends AudioChannel {
  void send(byte[] opusData);

  void setDistance(float distance);
}
