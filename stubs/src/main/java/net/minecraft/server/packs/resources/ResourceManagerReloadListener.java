// Stand-in for Minecraft's ResourceManagerReloadListener (not the real class): reload callback.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
  /** onResourceManagerReload */
  void m_6213_(ResourceManager manager);
}
