// Stand-in for Simple Voice Chat's VoicechatServerStoppedEvent (not the real API): the voice server stopped.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStoppedEvent extends ServerEvent {
}
