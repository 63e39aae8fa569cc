// Stand-in for Minecraft's Screen (not the real class): a GUI screen with real widgets, focus and
// input routing (see AbstractContainerEventHandler). Escape closes it (onClose); render draws the
// widgets added with addRenderableWidget.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
  /** title */
  protected final Component f_96539_;
  /** minecraft */
  protected @Nullable Minecraft f_96541_;
  /** font */
  protected Font f_96547_;
  /** width */
  public int f_96543_;
  /** height */
  public int f_96544_;
  /** renderables */
  public final List<Renderable> f_169369_ = new ArrayList<>();
  private final List<GuiEventListener> children = new ArrayList<>();

  protected Screen(Component title) {
    this.f_96539_ = title;
  }

  @Override
  public List<? extends GuiEventListener> m_6702_() {
    return children;
  }

  /** addRenderableWidget: drawn by render and given input. */
  protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
    f_169369_.add(widget);
    children.add(widget);
    return widget;
  }

  /** clearWidgets */
  protected void m_169413_() {
    f_169369_.clear();
    children.clear();
  }

  /**
   * Stand-in for init(Minecraft, int, int): sets minecraft, font and size, drops the old widgets
   * and focus, then calls init().
   */
  public void init(Minecraft mc, int width, int height) {
    this.f_96541_ = mc;
    this.f_96547_ = mc.f_91062_;
    this.f_96543_ = width;
    this.f_96544_ = height;
    m_169413_();
    m_7522_(null);
    m_7856_();
  }

  /** init: the screen adds its widgets. */
  protected void m_7856_() {}

  /** render: draws the widgets. */
  @Override
  public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
    for (Renderable r : List.copyOf(f_169369_)) r.m_88315_(g, mx, my, partial);
  }

  /** keyPressed: Escape closes the screen, other keys go to the focused widget. */
  @Override
  public boolean m_7933_(int key, int scan, int mods) {
    if (key == InputConstants.KEY_ESCAPE) {
      m_7379_();
      return true;
    }
    return super.m_7933_(key, scan, mods);
  }

  /** tick */
  public void m_86600_() {}

  /** onClose: back to the game. */
  public void m_7379_() {
    if (f_96541_ != null) f_96541_.m_91152_(null);
  }

  /** removed: the screen was replaced or closed. */
  public void m_7861_() {}

  /** isPauseScreen */
  public boolean m_7043_() {
    return true;
  }

  /** onFilesDrop */
  public void m_7400_(List<Path> paths) {}
}
