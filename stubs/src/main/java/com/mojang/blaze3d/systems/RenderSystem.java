// Stand-in for Minecraft's RenderSystem (not the real class): every call but bindTexture is a no-op,
// no GL; bindTexture binds the GL texture when the stand-in game has a GL context.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

import standin.Native;

public class RenderSystem {
  public static void clearColor(float r, float g, float b, float a) {}

  public static void colorMask(boolean r, boolean g, boolean b, boolean a) {}

  public static void defaultBlendFunc() {}

  public static void enableBlend() {}

  public static void disableBlend() {}

  public static void setShaderColor(float r, float g, float b, float a) {}

  public static void setShaderTexture(int slot, ResourceLocation tex) {}

  public static void setShaderTexture(int slot, int glId) {}

  public static void bindTexture(int glId) {
    if (Native.gl()) GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
  }

  public static void clear(int mask, boolean onOsx) {}

  public static void setShader(Supplier<ShaderInstance> shader) {}
}
