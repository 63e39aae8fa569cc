// Stand-in for Simple Voice Chat's MicrophonePacket (not the real API): one frame from a player's microphone.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
  byte[] getOpusEncodedData();
}
