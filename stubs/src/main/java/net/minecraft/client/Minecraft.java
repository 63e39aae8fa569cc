// Stand-in for Minecraft's Minecraft (not the real class): the client singleton of the stand-in
// game. Single-threaded: execute() queues, runTasks() (called by the game once per tick) drains.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.ScreenEvent;

import org.jetbrains.annotations.Nullable;

import standin.Host;

public class Minecraft implements Executor {
  /** ON_OSX */
  public static boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

  private static @Nullable Minecraft instance;

  /** gameRenderer */
  public final GameRenderer f_91063_ = new GameRenderer();
  /** options */
  public final Options f_91066_ = new Options();
  /** level: set by the stand-in game when the local player joins. */
  public @Nullable ClientLevel f_91073_;
  /** player: set by the stand-in game when the local player joins. */
  public @Nullable LocalPlayer f_91074_;
  /** screen: change it with m_91152_. */
  public @Nullable Screen f_91080_;
  /** font: fixed-width measurer; its font sets are empty placeholders. */
  public final Font f_91062_;
  /** keyboardHandler */
  public final KeyboardHandler f_91068_ = new KeyboardHandler();
  /** gameDirectory */
  public final File f_91069_;

  private final Queue<Runnable> tasks = new ArrayDeque<>();
  private final Window window = new Window();
  private final TextureManager textures = new TextureManager();
  private final SoundManager sounds = new SoundManager();
  private final EntityRenderDispatcher entities = new EntityRenderDispatcher();
  private final ResourceManager resources = ResourceManager.classpath("assets");
  private final ToastComponent toasts = new ToastComponent(this);
  private final ClientPacketListener connection = new ClientPacketListener();
  private @Nullable RenderTarget mainTarget;

  /** Stand-in ctor: makes this the instance m_91087_ returns. */
  public Minecraft(File gameDirectory) {
    this.f_91069_ = gameDirectory;
    FontSet defaults = new FontSet(textures, net.minecraft.network.chat.Style.f_131100_);
    this.f_91062_ = new Font(id -> defaults, false);
    instance = this;
  }

  /** getInstance */
  public static Minecraft m_91087_() {
    return instance;
  }

  /** Stand-in extra: forgets the instance (the game stopped). */
  public static void reset() {
    instance = null;
  }

  /** Queues a task for the client thread; runTasks runs it. */
  @Override
  public void execute(Runnable r) {
    tasks.add(r);
  }

  /** Stand-in extra: runs the tasks queued so far (ones they queue wait for the next call). */
  public void runTasks() {
    for (int n = tasks.size(); n > 0; n--) {
      Runnable r = tasks.poll();
      if (r == null) break;
      r.run();
    }
  }

  /** getCurrentServer: none, the stand-in only plays single player. */
  public @Nullable ServerData m_91089_() {
    return null;
  }

  /** getSingleplayerServer: the running in-process server. */
  public @Nullable IntegratedServer m_91092_() {
    return Host.server instanceof IntegratedServer s ? s : null;
  }

  /** getTextureManager */
  public TextureManager m_91097_() {
    return textures;
  }

  /** getResourceManager: the assets/ folders on the classpath. */
  public ResourceManager m_91098_() {
    return resources;
  }

  /**
   * setScreen: a new screen is first posted as ScreenEvent.Opening (cancelled, nothing opens); the
   * old screen is told it was removed, then the new one (if any) is laid out at the window's GUI size.
   */
  public void m_91152_(@Nullable Screen s) {
    Screen old = f_91080_;
    if (s != null) {
      ScreenEvent.Opening opening = new ScreenEvent.Opening(old, s);
      Host.FORGE_BUS.post(opening);
      if (opening.isCanceled()) return;
    }
    if (old != null && old != s) old.m_7861_();
    f_91080_ = s;
    if (s != null) s.init(this, window.m_85445_(), window.m_85446_());
  }

  /** getWindow */
  public Window m_91268_() {
    return window;
  }

  /** getEntityRenderDispatcher */
  public EntityRenderDispatcher m_91290_() {
    return entities;
  }

  /** getMainRenderTarget: a placeholder framebuffer the window's size. */
  public RenderTarget m_91385_() {
    if (mainTarget == null) mainTarget = new TextureTarget(854, 480, true, f_91002_);
    return mainTarget;
  }

  /** getConnection: present while the local player is in a world. */
  public @Nullable ClientPacketListener m_91403_() {
    return f_91074_ == null ? null : connection;
  }

  /** getSoundManager */
  public SoundManager m_91106_() {
    return sounds;
  }

  /** getToasts */
  public ToastComponent m_91300_() {
    return toasts;
  }

  /** isWindowActive: the stand-in window always has focus. */
  public boolean m_91302_() {
    return true;
  }

  /** getUser: the local player's name once joined. */
  public User m_91094_() {
    if (f_91074_ != null) return new User(f_91074_.m_36316_().getName());
    return new User("Player");
  }
}
