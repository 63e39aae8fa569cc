// Stand-in for Plasmo Voice's PlayerAudioEndPacket (not the real API): the end of a player's speech.
package su.plo.voice.proto.packets.tcp.serverbound;

public class PlayerAudioEndPacket {
  private final long sequenceNumber;
  private final short distance;

  public PlayerAudioEndPacket(long sequenceNumber, short distance) {
    this.sequenceNumber = sequenceNumber;
    this.distance = distance;
  }

  public long getSequenceNumber() {
    return sequenceNumber;
  }

  public short getDistance() {
    return distance;
  }
}
