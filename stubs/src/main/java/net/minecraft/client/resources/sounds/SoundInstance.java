// Stand-in for Minecraft's SoundInstance (not the real interface): no members needed.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
