// Stand-in host glue: the stand-in game's main class. It loads the mod as Forge would, starts a
// world, joins the local player with a client in this process, ticks both sides and takes typed
// lines. Not part of the mod, kept out of its jar. Tests boot the same class in-process.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemLike;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.config.ModConfig;

public final class Game {
  /** The local player's name, as in an offline single-player world. */
  public static final String LOCAL = "Dev";

  private static boolean loaded;

  public final Path dir;
  public final MinecraftServer server;
  public final Minecraft mc;
  private final List<String> out = new ArrayList<>();
  private double mouseX, mouseY;
  private int chatSeen;
  /** The last frame's view: the camera's angles and field of view as the listeners left them. */
  private float yaw, pitch;
  private double fov;

  private Game(Path dir, boolean client) {
    this.dir = dir;
    Host.reset();
    Host.client = client;
    mc = client ? new Minecraft(dir.toFile()) : null;
    if (!loaded) {
      // The mod is constructed and set up once per process, as the game does at launch.
      Loader.load(client);
      Voice.load();
      loaded = true;
    }
    // The client config is read at every launch (the mod itself loads once per process here).
    if (client) Loader.openConfigs(ModConfig.Type.CLIENT, dir.resolve("config"));
    if (client) {
      // The game reads its resources at launch: the mod's reload listeners run against them.
      for (PreparableReloadListener l : Loader.posted(RegisterClientReloadListenersEvent.class).listeners()) {
        if (l instanceof ResourceManagerReloadListener r) r.m_6213_(mc.m_91098_());
      }
    }
    server = client ? new IntegratedServer(dir.resolve("saves/world")) : new MinecraftServer(dir.resolve("saves/world"));
    Host.server = server;
    Loader.openConfigs(ModConfig.Type.SERVER, server.m_129843_(LevelResource.f_78182_).resolve("serverconfig"));
    // The server reads the data packs' recipes as it starts.
    Recipes.load();
    Host.FORGE_BUS.post(new RegisterCommandsEvent(server.m_129892_().getDispatcher()));
    Host.FORGE_BUS.post(new ServerStartedEvent(server));
    Voice.started();
  }

  /** Boots the mod, starts the world in {@code dir} and joins the local player with a client. */
  public static Game start(Path dir) {
    Native.open();
    Game game = new Game(dir, true);
    game.joinLocal();
    return game;
  }

  private void joinLocal() {
    ServerPlayer player = server.m_6846_().join(profile(LOCAL));
    // The local player owns a single-player world with cheats on.
    player.permissionLevel = 4;
    Host.localPlayer = player;
    ClientLevel level = new ClientLevel(Level.f_46428_);
    mc.f_91073_ = level;
    mc.f_91074_ = new LocalPlayer(level, player.m_36316_());
    sync();
    loggedIn(player);
  }

  /** An offline player's profile: the UUID follows from the name, so it is the same every start. */
  public static GameProfile profile(String name) {
    return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
  }

  /** Another player joins, with no client in this process. */
  public ServerPlayer join(String name) {
    ServerPlayer player = server.m_6846_().join(profile(name));
    loggedIn(player);
    return player;
  }

  private void loggedIn(ServerPlayer player) {
    Host.FORGE_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    tracked(player);
  }

  /** The player and the others in its level start seeing each other. */
  private void tracked(ServerPlayer player) {
    for (ServerPlayer other : server.m_6846_().m_11314_()) {
      if (other == player || other.m_9236_() != player.m_9236_()) continue;
      Host.FORGE_BUS.post(new PlayerEvent.StartTracking(other, player));
      Host.FORGE_BUS.post(new PlayerEvent.StartTracking(player, other));
    }
  }

  public void leave(String name) {
    ServerPlayer player = player(name);
    Host.FORGE_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    Voice.left(player);
    server.m_6846_().remove(player);
  }

  /** A player respawns as the game does, then the players around see it anew. */
  public void respawn(ServerPlayer player) {
    server.m_6846_().respawn(player);
    Host.FORGE_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
    tracked(player);
  }

  /** An online player by name, or an error. */
  public ServerPlayer player(String name) {
    for (ServerPlayer p : server.m_6846_().m_11314_()) {
      if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
    }
    throw new IllegalArgumentException("no player " + name);
  }

  /** One game tick: the server, then the client, then a frame of the open screen. */
  public void tick() {
    Host.millis += 50;
    Host.FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
    server.tick();
    Host.FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
    if (mc == null) return;
    Host.FORGE_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
    mc.runTasks();
    sync();
    if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
    Host.FORGE_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    // A key a line pressed is let go after one client tick.
    InputConstants.held = -1;
    render();
  }

  /**
   * Draws one frame between the render tick's start and end: the world (nothing is drawn, but its
   * events fire), the HUD (its pre event, the action bar, then the overlays), then the open screen
   * and the toasts, recording the strings drawn.
   */
  public void render() {
    Host.FORGE_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
    GuiGraphics.beginFrame();
    GuiGraphics g = new GuiGraphics();
    int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
    if (mc.f_91073_ != null) renderLevel();
    Host.FORGE_BUS.post(new RenderGuiEvent.Pre());
    // The HUD's action-bar message shows for 3 s, above the hotbar, under the mods' overlays.
    LocalPlayer lp = mc.f_91074_;
    if (lp != null && lp.actionBar != null && Host.millis - lp.actionBarAt < 3000) {
      g.m_280614_(mc.f_91062_, lp.actionBar, (w - mc.f_91062_.m_92852_(lp.actionBar)) / 2, h - 68, -1, true);
    }
    RegisterGuiOverlaysEvent registered = Loader.posted(RegisterGuiOverlaysEvent.class);
    for (var overlay : Loader.overlays().entrySet()) {
      // Forge asks before each overlay; one a listener cancels is not drawn this frame.
      RenderGuiOverlayEvent.Pre pre = new RenderGuiOverlayEvent.Pre(
          new NamedGuiOverlay(registered.id(overlay.getKey()), overlay.getValue()));
      Host.FORGE_BUS.post(pre);
      if (!pre.isCanceled()) overlay.getValue().render(null, g, 0, w, h);
    }
    Screen screen = mc.f_91080_;
    if (screen != null) screen.m_88315_(g, (int) mouseX, (int) mouseY, 0);
    // Toasts draw over everything.
    mc.m_91300_().render(g);
    GuiGraphics.beginFrame();
    Host.FORGE_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
  }

  /**
   * The world's part of a frame: the field of view (from the options) and the camera's angles
   * (from the player's), the name tags of the other players near the local one, the after-level
   * stage, then the hand in first person.
   */
  private void renderLevel() {
    ViewportEvent.ComputeFov computeFov = new ViewportEvent.ComputeFov(mc.f_91066_.fov, true);
    Host.FORGE_BUS.post(computeFov);
    fov = computeFov.getFOV();
    LocalPlayer lp = mc.f_91074_;
    ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(lp.m_146908_(), lp.m_146909_());
    Host.FORGE_BUS.post(angles);
    yaw = angles.getYaw();
    pitch = angles.getPitch();
    ServerPlayer sp = Host.localPlayer;
    for (ServerPlayer other : sp.m_284548_().m_6907_()) {
      // Name tags show within 64 blocks.
      if (other != sp && other.m_20280_(sp) <= 64 * 64) Host.FORGE_BUS.post(new RenderNameTagEvent());
    }
    Host.FORGE_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, 0));
    if (mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON) Host.FORGE_BUS.post(new RenderHandEvent());
  }

  /** The client's copies follow the server: the level's time and weather, the player's place and inventory. */
  private void sync() {
    ServerPlayer sp = Host.localPlayer;
    LocalPlayer lp = mc.f_91074_;
    if (sp == null || lp == null) return;
    PrimaryLevelData from = sp.m_284548_().levelData(), to = mc.f_91073_.levelData();
    to.setGameTime(from.gameTime());
    to.setDayTime(from.dayTime());
    to.setRaining(from.m_6533_());
    to.setThundering(from.m_6534_());
    lp.setPos(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
    for (int i = 0; i < sp.m_150109_().m_6643_(); i++) lp.m_150109_().setItem(i, sp.m_150109_().m_8020_(i));
    lp.m_150109_().selected = sp.m_150109_().selected;
  }

  /** Runs one typed line, as the start reads it; returns what it printed. */
  public List<String> run(String line) {
    out.clear();
    String[] a = line.trim().split("\\s+", 2);
    String cmd = a[0], rest = a.length > 1 ? a[1] : "";
    try {
      switch (cmd) {
        case "" -> {}
        case "give" -> {
          String[] p = rest.split("\\s+");
          ServerPlayer who = p.length > 1 ? player(p[0]) : Host.localPlayer;
          Item item = Host.ITEMS.get(new ResourceLocation(p[p.length - 1]));
          if (item == null) throw new IllegalArgumentException("no item " + p[p.length - 1]);
          who.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        }
        case "use" -> use(rest.isEmpty() ? null : player(rest));
        case "key" -> key(Integer.parseInt(rest));
        case "type" -> { for (char c : rest.toCharArray()) screen().m_5534_(c, 0); }
        case "click" -> {
          String[] p = rest.split("\\s+");
          mouseX = Double.parseDouble(p[0]);
          mouseY = Double.parseDouble(p[1]);
          render();
          // With no screen open the click is an attack, which Forge is asked about first; not
          // cancelled, it finds nothing to hit in the stand-in's world.
          if (mc.f_91080_ == null) {
            interactionCanceled();
          } else {
            screen().m_6375_(mouseX, mouseY, 0);
            // The release goes to the screen open now; the press may have closed it.
            if (mc.f_91080_ != null) {
              mc.f_91080_.m_6348_(mouseX, mouseY, 0);
            }
          }
        }
        case "scroll" -> {
          String[] p = rest.split("\\s+");
          double d = Double.parseDouble(p[2]);
          if (mc.f_91080_ != null) {
            render();
            mc.f_91080_.m_6050_(Double.parseDouble(p[0]), Double.parseDouble(p[1]), d);
          } else {
            Host.FORGE_BUS.post(new InputEvent.MouseScrollingEvent(d));
          }
        }
        case "screen" -> {
          render();
          if (mc.f_91080_ == null) {
            print("(no screen)");
            print(String.format(Locale.ROOT, "view: yaw %.1f, pitch %.1f, fov %.1f", yaw, pitch, fov));
          } else {
            print("[" + mc.f_91080_.getClass().getSimpleName() + "]");
          }
          out.addAll(GuiGraphics.frame());
        }
        case "list" -> list();
        case "join" -> join(rest);
        case "leave" -> leave(rest);
        case "respawn" -> respawn(rest.isEmpty() ? Host.localPlayer : player(rest));
        case "wait" -> { for (int i = Integer.parseInt(rest); i > 0; i--) tick(); }
        case "quit" -> stop();
        default -> {
          if (!cmd.startsWith("/")) throw new IllegalArgumentException("unknown: " + cmd);
          server.m_129892_().m_230957_(Host.localPlayer.m_20203_(), line.trim().substring(1));
        }
      }
    } catch (RuntimeException e) {
      print("error: " + e.getMessage());
    }
    if (!cmd.equals("wait") && !cmd.equals("quit")) tick();
    out.addAll(chat());
    return new ArrayList<>(out);
  }

  /** The local player's chat lines that came in since the last call. */
  public List<String> chat() {
    List<String> lines = new ArrayList<>();
    if (Host.localPlayer == null) return lines;
    List<String> all = Host.messages(Host.localPlayer);
    for (; chatSeen < all.size(); chatSeen++) lines.add("[chat] " + all.get(chatSeen));
    return lines;
  }

  private Screen screen() {
    if (mc.f_91080_ == null) throw new IllegalStateException("no screen is open");
    return mc.f_91080_;
  }

  private void print(String s) {
    out.add(s);
  }

  /**
   * What the player can see of the mods' items: the loaded recipes' ids, then the items of the
   * creative tab TOOLS (built anew, as the creative inventory builds its tabs).
   */
  private void list() {
    for (ResourceLocation id : Recipes.ids()) print("recipe " + id);
    BuildCreativeModeTabContentsEvent tab = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256869_);
    Host.MOD_BUS.dispatch(tab);
    for (ItemLike item : tab.items()) print("tools " + item.m_5456_().id());
  }

  /**
   * Right-click with the held item: on a player if given, else in the air; the client first. Forge
   * is asked before anything: a cancelled use does nothing.
   */
  private void use(ServerPlayer target) {
    if (interactionCanceled()) return;
    ServerPlayer sp = Host.localPlayer;
    ItemStack stack = sp.m_21120_(InteractionHand.MAIN_HAND);
    Item item = stack.m_41720_();
    if (target == null) {
      item.m_7203_(mc.f_91073_, mc.f_91074_, InteractionHand.MAIN_HAND);
      item.m_7203_(sp.m_284548_(), sp, InteractionHand.MAIN_HAND);
    } else {
      item.m_6880_(stack, sp, target, InteractionHand.MAIN_HAND);
    }
  }

  /** A key goes to the open screen, else to the key mappings; it is held down over the next client tick. */
  private void key(int code) {
    InputConstants.held = code;
    if (mc.f_91080_ != null) mc.f_91080_.m_7933_(code, 0, 0);
    // Esc in the world asks for the pause menu.
    else if (code == InputConstants.KEY_ESCAPE) mc.m_91152_(new PauseScreen(true));
    else KeyMapping.press(code);
  }

  /** Posts the attack or use key's interaction; true if a listener cancelled it. */
  private boolean interactionCanceled() {
    InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered();
    Host.FORGE_BUS.post(event);
    return event.isCanceled();
  }

  /** Stops the world: the events the server fires, then a save. */
  public void stop() {
    if (Host.server == null) return;
    if (mc != null) Host.FORGE_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
      Host.FORGE_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
      Voice.left(p);
    }
    Host.FORGE_BUS.post(new ServerStoppingEvent(server));
    Voice.stopped();
    server.save();
    Host.FORGE_BUS.post(new ServerStoppedEvent(server));
    Loader.closeConfigs(ModConfig.Type.SERVER);
    if (mc != null) Minecraft.reset();
    Host.reset();
  }

  public static void main(String[] args) throws Exception {
    Path dir = Paths.get(args.length > 0 ? args[0] : "run").toAbsolutePath();
    Files.createDirectories(dir);
    Game game = start(dir);
    System.out.println("Ready: " + LOCAL + " is in the world. Type a line (quit to stop).");
    LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String l; (l = in.readLine()) != null; ) lines.add(l);
      } catch (Exception ignored) {
      }
      lines.add("quit");
    }, "stdin");
    reader.setDaemon(true);
    reader.start();
    // 20 ticks a second; a typed line runs on the game thread between ticks.
    while (Host.server != null) {
      String line = lines.poll(50, TimeUnit.MILLISECONDS);
      if (line == null) {
        game.tick();
        for (String s : game.chat()) System.out.println(s);
        continue;
      }
      System.out.println("> " + line);
      for (String s : game.run(line)) System.out.println(s);
    }
    Native.close();
  }
}
