// Stand-in for Minecraft's MultiBufferSource (not the real interface): no members needed.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
