// Stand-in for Simple Voice Chat's VoicechatServerStartedEvent (not the real API): the voice server started.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStartedEvent extends ServerEvent {
}
