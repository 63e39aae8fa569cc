// Stand-in for Simple Voice Chat's ServerPlayer (not the real API): a game server player wrapped.
package de.maxhenkel.voicechat.api;

public interface ServerPlayer extends Entity {
  ServerLevel getServerLevel();
}
