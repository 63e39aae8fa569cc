// Stand-in for Plasmo Voice's PlayerAudioEndPacket (not the real API): the end of a player's speech.
package su.plo.voice.proto.packets.tcp.serverbound;

public class PlayerAudioEndPacket {
  private final long sequenceNumber;

  public PlayerAudioEndPacket(long sequenceNumber) {
    this.sequenceNumber = sequenceNumber;
  }

  public long getSequenceNumber() {
    return sequenceNumber;
  }
}
