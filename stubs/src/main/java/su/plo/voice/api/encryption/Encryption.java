// Stand-in for Plasmo Voice's Encryption (not the real API): frame encryption (the stand-in's is identity).
package su.plo.voice.api.encryption;

public interface Encryption {
  byte[] encrypt(byte[] data) throws Exception;

  byte[] decrypt(byte[] data) throws Exception;
}
