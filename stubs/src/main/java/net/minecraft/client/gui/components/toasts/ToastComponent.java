// Stand-in for Minecraft's ToastComponent (not the real class): keeps the toasts added, in order.
// Stand-in extra: render(g) (draws them like the HUD would and drops each one whose render answers
// HIDE); nothing calls render unless the game does.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

public class ToastComponent {
  private final List<Toast> toasts = new ArrayList<>();
  private final Map<Toast, Long> shownAt = new HashMap<>();

  private final Minecraft mc;

  /** Stand-in ctor for the stand-in Minecraft. */
  public ToastComponent(Minecraft mc) {
    this.mc = mc;
  }

  /** addToast */
  public void m_94922_(Toast t) {
    toasts.add(t);
  }

  /** getToast: the first kept toast of the class with the token. */
  @SuppressWarnings("unchecked")
  public @Nullable <T extends Toast> T m_94926_(Class<? extends T> cls, Object token) {
    for (Toast t : toasts) {
      if (cls.isInstance(t) && token.equals(t.m_7283_())) return (T) t;
    }
    return null;
  }

  /** Stand-in extra: renders the first five kept toasts, dropping the ones that hide. */
  public void render(GuiGraphics g) {
    long now = Util.m_137550_();
    List<Toast> shown = new ArrayList<>(toasts.subList(0, Math.min(5, toasts.size())));
    for (int i = 0; i < shown.size(); i++) {
      Toast t = shown.get(i);
      long start = shownAt.computeIfAbsent(t, k -> now);
      g.m_280168_().m_85836_();
      g.m_280168_().m_252880_(mc.m_91268_().m_85445_() - t.m_7828_(), i * 32, 800);
      Toast.Visibility v = t.m_7172_(g, this, now - start);
      g.m_280168_().m_85849_();
      if (v == Toast.Visibility.HIDE) {
        toasts.remove(t);
        shownAt.remove(t);
      }
    }
  }
}
