// Stand-in for Plasmo Voice's PlayerAudioPacket (not the real API): one encoded, encrypted frame a player sent.
package su.plo.voice.proto.packets.udp.serverbound;

public class PlayerAudioPacket {
  private final byte[] data;
  private final long sequenceNumber;
  private final short distance;
  private final boolean stereo;

  public PlayerAudioPacket(byte[] data, long sequenceNumber, short distance, boolean stereo) {
    this.data = data;
    this.sequenceNumber = sequenceNumber;
    this.distance = distance;
    this.stereo = stereo;
  }

  public byte[] getData() {
    return data;
  }

  public long getSequenceNumber() {
    return sequenceNumber;
  }

  public short getDistance() {
    return distance;
  }

  public boolean isStereo() {
    return stereo;
  }
}
