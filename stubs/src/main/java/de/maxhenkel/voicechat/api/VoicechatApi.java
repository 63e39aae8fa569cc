// Stand-in for Simple Voice Chat's VoicechatApi (not the real API): the API common to both sides.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
  /** The proximity voice distance in blocks. */
  double getVoiceChatDistance();

  /** Wraps a game Entity. */
  Entity fromEntity(Object entity);
}
