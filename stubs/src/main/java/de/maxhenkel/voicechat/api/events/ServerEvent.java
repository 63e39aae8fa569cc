// Stand-in for Simple Voice Chat's ServerEvent (not the real API): an event on the voice server.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface ServerEvent extends Event {
  VoicechatServerApi getVoicechat();
}
