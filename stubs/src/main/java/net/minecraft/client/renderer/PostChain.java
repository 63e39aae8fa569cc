// Stand-in for Minecraft's PostChain (not the real class): loads nothing and draws nothing. It
// holds one dummy pass so the mod's uniform setting (read by field name) has something to visit.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
  private final List<PostPass> f_110009_ = new ArrayList<>(); // passes

  public PostChain(TextureManager tm, ResourceManager rm, RenderTarget target, ResourceLocation id) throws IOException {
    f_110009_.add(new PostPass());
  }

  /** resize */
  public void m_110025_(int w, int h) {}

  /** process */
  public void m_110023_(float partial) {}

  @Override
  public void close() {}
}
