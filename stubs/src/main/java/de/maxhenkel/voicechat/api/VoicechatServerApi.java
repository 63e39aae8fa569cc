// Stand-in for Simple Voice Chat's VoicechatServerApi (not the real API): the server API: connections and audio channels.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import org.jetbrains.annotations.Nullable;

public interface VoicechatServerApi extends VoicechatApi {
  /** The voice connection of an online player, null when the player is not online. */
  @Nullable
  VoicechatConnection getConnectionOf(UUID player);

  @Nullable
  StaticAudioChannel createStaticAudioChannel(UUID channelId, ServerLevel level, VoicechatConnection connection);

  @Nullable
  EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);
}
