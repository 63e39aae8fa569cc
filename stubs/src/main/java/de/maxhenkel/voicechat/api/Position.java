// Stand-in for Simple Voice Chat's Position (not the real API): a place in the world (the mod only compares it with null).
package de.maxhenkel.voicechat.api;

public interface Position {
}
