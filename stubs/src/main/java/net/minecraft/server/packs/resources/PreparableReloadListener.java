// Stand-in for Minecraft's PreparableReloadListener (not the real class).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
