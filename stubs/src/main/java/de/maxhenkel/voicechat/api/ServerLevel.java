// Stand-in for Simple Voice Chat's ServerLevel (not the real API): a game server level wrapped.
package de.maxhenkel.voicechat.api;

public interface ServerLevel {
  /** The game level. */
  Object getServerLevel();
}
