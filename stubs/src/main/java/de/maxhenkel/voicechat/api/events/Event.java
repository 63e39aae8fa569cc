// Stand-in for Simple Voice Chat's Event (not the real API): any voice chat event.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
