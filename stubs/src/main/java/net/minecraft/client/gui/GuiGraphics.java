// Stand-in for Minecraft's GuiGraphics (not the real class): draws nothing, but records every
// string drawn as "x y text" (x, y in screen GUI units after the pose, text cut away by the
// scissor is left out), so the stand-in game can print what a screen shows.
// Frames: beginFrame() completes the frame being recorded and starts a new one; frame() is the
// last completed frame.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class GuiGraphics {
  private static List<String> recording = new ArrayList<>();
  private static List<String> last = List.of();

  private final PoseStack pose = new PoseStack();
  /** Scissor rects in screen units (x0, y0, x1, y1), each cut to the one below. */
  private final Deque<int[]> scissors = new ArrayDeque<>();

  /** Stand-in ctor. */
  public GuiGraphics() {}

  /** Stand-in extra: completes the frame being recorded and starts a new one. */
  public static void beginFrame() {
    last = List.copyOf(recording);
    recording = new ArrayList<>();
  }

  /** Stand-in extra: the strings drawn in the last completed frame, as "x y text", in draw order. */
  public static List<String> frame() {
    return last;
  }

  /** pose */
  public PoseStack m_280168_() {
    return pose;
  }

  /** fill: no-op. */
  public void m_280509_(int x0, int y0, int x1, int y1, int argb) {}

  /** fillGradient: no-op. */
  public void m_280024_(int x0, int y0, int x1, int y1, int argbTop, int argbBottom) {}

  /** drawString(String): records it; returns the x after the text. */
  public int m_280056_(Font f, @Nullable String s, int x, int y, int color, boolean shadow) {
    if (s == null) return 0;
    record(s, x, y, f.m_92895_(s));
    return x + f.m_92895_(s) + (shadow ? 1 : 0);
  }

  /** drawString(Component) */
  public int m_280614_(Font f, Component c, int x, int y, int color, boolean shadow) {
    return m_280056_(f, c.getString(), x, y, color, shadow);
  }

  /** drawString(sequence) */
  public int m_280649_(Font f, FormattedCharSequence s, int x, int y, int color, boolean shadow) {
    return m_280056_(f, Font.plain(s), x, y, color, shadow);
  }

  /** blit: no-op. */
  public void m_280411_(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) {}

  /** renderItem: no-op. */
  public void m_280480_(ItemStack stack, int x, int y) {}

  /** enableScissor: later text is kept only where it overlaps this rect (and the enclosing ones). */
  public void m_280588_(int x0, int y0, int x1, int y1) {
    int[] top = scissors.peek();
    int[] r = top == null ? new int[] {x0, y0, x1, y1}
        : new int[] {Math.max(x0, top[0]), Math.max(y0, top[1]), Math.min(x1, top[2]), Math.min(y1, top[3])};
    scissors.push(r);
  }

  /** disableScissor */
  public void m_280618_() {
    if (!scissors.isEmpty()) scissors.pop();
  }

  /** drawManaged: runs the drawing. */
  public void m_286007_(Runnable draw) {
    draw.run();
  }

  private void record(String text, int x, int y, int width) {
    if (text.isEmpty()) return;
    Vector3f a = pose.m_85850_().m_252922_().transformPosition(x, y, 0, new Vector3f());
    Vector3f b = pose.m_85850_().m_252922_().transformPosition(x + width, y + 9, 0, new Vector3f());
    int sx0 = Math.round(Math.min(a.x, b.x)), sy0 = Math.round(Math.min(a.y, b.y));
    int sx1 = Math.round(Math.max(a.x, b.x)), sy1 = Math.round(Math.max(a.y, b.y));
    int[] clip = scissors.peek();
    if (clip != null && (sx1 <= clip[0] || sx0 >= clip[2] || sy1 <= clip[1] || sy0 >= clip[3])) return;
    recording.add(Math.round(a.x) + " " + Math.round(a.y) + " " + text);
  }
}
