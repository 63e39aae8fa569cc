// Stand-in for the Simple Voice Chat mod itself (not the real mod): one in-process voice server behind
// the API interfaces. No networking, no codec: a frame is passed on as the bytes it was sent with
// (standin.Voice's 16-bit PCM).
// Plugins are found as the mod finds them: classes annotated @ForgeVoicechatPlugin in the mods on the
// class path (class path directories); loadPlugins() makes each,
// calls initialize(SERVER) and registerEvents(EVENTS). Events reach every listener registered for a type
// the event is an instance of.
// What it keeps: every channel the plugins made (SERVER.channels); each frame's listener is in
// standin.Voice.heard(listener). Frames for the in-process client's player fire ClientReceiveSoundEvent
// on the client and what the listeners leave lands in standin.Voice.played(). OpenALSoundEvent is never
// fired (no OpenAL sources here).
package de.maxhenkel.voicechat.standin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import org.jetbrains.annotations.Nullable;

import standin.Host;
import standin.Voice;

public final class Svc {
  /** The proximity voice distance the stand-in reports, in blocks. */
  public static final double DISTANCE = 48.0;

  public static final Server SERVER = new Server();
  public static final Registration EVENTS = new Registration();
  /** The plugins loaded, in order. */
  public static final List<VoicechatPlugin> PLUGINS = new ArrayList<>();

  private static final String MARK = "Lde/maxhenkel/voicechat/api/ForgeVoicechatPlugin;";

  private Svc() {}

  @Nullable
  static net.minecraft.server.level.ServerPlayer online(UUID id) {
    return Host.server == null ? null : Host.server.m_6846_().m_11259_(id);
  }

  static boolean connected(UUID id) {
    return online(id) != null && !Voice.NO_VOICE.contains(id);
  }

  // ---------------------------------------------------------------- plugins and events

  /** Finds, makes and initializes every @ForgeVoicechatPlugin class; only once. */
  public static void loadPlugins() {
    if (!PLUGINS.isEmpty()) return;
    ClassLoader loader = Svc.class.getClassLoader();
    for (String name : scan(loader)) {
      try {
        Class<?> c = Class.forName(name, false, loader);
        if (!c.isAnnotationPresent(ForgeVoicechatPlugin.class) || !VoicechatPlugin.class.isAssignableFrom(c)) continue;
        PLUGINS.add((VoicechatPlugin) c.getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("voice chat plugin " + name, e);
      }
    }
    for (VoicechatPlugin p : PLUGINS) {
      p.initialize(SERVER);
      p.registerEvents(EVENTS);
    }
  }

  /** Class names whose class file mentions the plugin annotation. */
  private static Set<String> scan(ClassLoader loader) {
    Set<Path> roots = new LinkedHashSet<>();
    for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
      if (!entry.isEmpty() && Files.isDirectory(Path.of(entry))) roots.add(Path.of(entry));
    }
    try {
      Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
      while (tomls.hasMoreElements()) {
        URL url = tomls.nextElement();
        if (url.toString().startsWith("file:")) {
          roots.add(Path.of(url.toURI()).getParent().getParent());
        }
      }
    } catch (IOException | java.net.URISyntaxException e) {
      throw new IllegalStateException(e);
    }
    Set<String> out = new LinkedHashSet<>();
    for (Path root : roots) {
      try {
        if (Files.isDirectory(root)) {
          try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
              if (marked(Files.readAllBytes(f))) {
                String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
                out.add(rel.substring(0, rel.length() - 6).replace('/', '.'));
              }
            }
          }
        }
      } catch (IOException e) {
        throw new IllegalStateException("scanning " + root, e);
      }
    }
    return out;
  }

  private static boolean marked(byte[] classFile) {
    return new String(classFile, StandardCharsets.ISO_8859_1).contains(MARK);
  }

  /** Listeners by event type, called in registration order. */
  public static final class Registration implements EventRegistration {
    private record Listener<T>(Class<T> type, Consumer<T> consumer) {}

    private final List<Listener<?>> listeners = new ArrayList<>();

    @Override
    public <T extends Event> void registerEvent(Class<T> type, Consumer<T> listener) {
      listeners.add(new Listener<>(type, listener));
    }

    public <E extends Event> E fire(E event) {
      for (Listener<?> l : new ArrayList<>(listeners)) deliver(l, event);
      return event;
    }

    private static <T> void deliver(Listener<T> l, Object event) {
      if (l.type.isInstance(event)) l.consumer.accept(l.type.cast(event));
    }
  }

  /** Fires VoicechatServerStartedEvent. */
  public static void started() {
    EVENTS.fire((VoicechatServerStartedEvent) () -> SERVER);
  }

  /** Fires VoicechatServerStoppedEvent. */
  public static void stopped() {
    EVENTS.fire((VoicechatServerStoppedEvent) () -> SERVER);
  }

  /** Closes the channels to this player and fires PlayerDisconnectedEvent. */
  public static void disconnected(UUID id) {
    for (Channel c : SERVER.channels) {
      if (c instanceof Static s && s.target.equals(id)) s.closed = true;
    }
    EVENTS.fire(new PlayerDisconnectedEvent() {
      @Override
      public UUID getPlayerUuid() {
        return id;
      }

      @Override
      public VoicechatServerApi getVoicechat() {
        return SERVER;
      }
    });
  }

  /** Fires MicrophonePacketEvent for one frame from this player. */
  public static void microphone(net.minecraft.server.level.ServerPlayer from, byte[] opus) {
    VoicechatConnection sender = SERVER.getConnectionOf(from.m_20148_());
    MicrophonePacket packet = () -> opus;
    EVENTS.fire(new MicrophonePacketEvent() {
      @Override
      public VoicechatConnection getSenderConnection() {
        return sender;
      }

      @Override
      public MicrophonePacket getPacket() {
        return packet;
      }

      @Override
      public VoicechatServerApi getVoicechat() {
        return SERVER;
      }
    });
  }

  // ---------------------------------------------------------------- server

  public static final class Server implements VoicechatServerApi {
    /** Every channel made, in order. */
    public final List<Channel> channels = new ArrayList<>();

    @Override
    public double getVoiceChatDistance() {
      return DISTANCE;
    }

    @Override
    public Entity fromEntity(Object entity) {
      return new EntityRef((net.minecraft.world.entity.Entity) entity);
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID player) {
      net.minecraft.server.level.ServerPlayer p = online(player);
      return p == null ? null : new Connection(p);
    }

    @Override
    public StaticAudioChannel createStaticAudioChannel(UUID channelId, ServerLevel level, VoicechatConnection connection) {
      Static c = new Static(channelId, connection.getPlayer().getUuid());
      channels.add(c);
      return c;
    }

    @Override
    public EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
      EntityChannel c = new EntityChannel(channelId, (net.minecraft.world.entity.Entity) entity.getEntity());
      channels.add(c);
      return c;
    }
  }

  /** A player's connection: connected while online and not in standin.Voice.NO_VOICE; group from GROUPS. */
  public static final class Connection implements VoicechatConnection {
    private final net.minecraft.server.level.ServerPlayer player;

    Connection(net.minecraft.server.level.ServerPlayer player) {
      this.player = player;
    }

    @Override
    public ServerPlayer getPlayer() {
      return new PlayerRef(player);
    }

    @Override
    public Group getGroup() {
      String name = Voice.GROUPS.get(player.m_20148_());
      if (name == null) return null;
      UUID id = UUID.nameUUIDFromBytes(("group:" + name).getBytes(StandardCharsets.UTF_8));
      return () -> id;
    }

    @Override
    public boolean isConnected() {
      return connected(player.m_20148_());
    }

    @Override
    public boolean isDisabled() {
      return false;
    }
  }

  static class EntityRef implements Entity {
    final net.minecraft.world.entity.Entity entity;

    EntityRef(net.minecraft.world.entity.Entity entity) {
      this.entity = entity;
    }

    @Override
    public UUID getUuid() {
      return entity.m_20148_();
    }

    @Override
    public Object getEntity() {
      return entity;
    }
  }

  static final class PlayerRef extends EntityRef implements ServerPlayer {
    PlayerRef(net.minecraft.server.level.ServerPlayer player) {
      super(player);
    }

    @Override
    public ServerLevel getServerLevel() {
      Object level = ((net.minecraft.server.level.ServerPlayer) entity).m_284548_();
      return () -> level;
    }
  }

  /** What both channel kinds keep. */
  public abstract static class Channel {
    public final UUID id;
    /** Frames sent so far: the next frame's sequence number. */
    private long frames;
    public boolean closed;
    public @Nullable Predicate<ServerPlayer> filter;

    Channel(UUID id) {
      this.id = id;
    }

    abstract List<net.minecraft.server.level.ServerPlayer> targets();

    abstract String via();

    public boolean isClosed() {
      return closed;
    }

    public void flush() {}

    public void setFilter(Predicate<ServerPlayer> filter) {
      this.filter = filter;
    }

    boolean passes(net.minecraft.server.level.ServerPlayer p) {
      return connected(p.m_20148_()) && (filter == null || filter.test(new PlayerRef(p)));
    }

    public void send(byte[] opus) {
      if (closed) return;
      for (net.minecraft.server.level.ServerPlayer p : targets()) {
        UUID listener = p.m_20148_();
        Voice.hear(new Voice.Heard(listener, via(), id, null, opus, frames));
        if (Host.isClient() && p == Host.localPlayer) receive(id, opus);
      }
      frames++;
    }
  }

  /** A static channel: every frame goes to its one target. */
  public static final class Static extends Channel implements StaticAudioChannel {
    public final UUID target;

    Static(UUID id, UUID target) {
      super(id);
      this.target = target;
    }

    @Override
    List<net.minecraft.server.level.ServerPlayer> targets() {
      net.minecraft.server.level.ServerPlayer p = online(target);
      return p != null && passes(p) ? List.of(p) : List.of();
    }

    @Override
    String via() {
      return "svc-static";
    }
  }

  /** An entity channel: reaches players in the entity's level within the distance that pass the filter. */
  public static final class EntityChannel extends Channel implements EntityAudioChannel {
    public final net.minecraft.world.entity.Entity entity;
    public float distance = (float) DISTANCE;

    EntityChannel(UUID id, net.minecraft.world.entity.Entity entity) {
      super(id);
      this.entity = entity;
    }

    @Override
    public void setDistance(float distance) {
      this.distance = distance;
    }

    @Override
    List<net.minecraft.server.level.ServerPlayer> targets() {
      List<net.minecraft.server.level.ServerPlayer> out = new ArrayList<>();
      if (Host.server == null || entity.m_213877_()) return out;
      for (net.minecraft.server.level.ServerPlayer p : Host.server.m_6846_().m_11314_()) {
        if (p.m_9236_() == entity.m_9236_() && p.m_20280_(entity) <= (double) distance * distance && passes(p)) {
          out.add(p);
        }
      }
      return out;
    }

    @Override
    String via() {
      return "svc-entity";
    }
  }

  /** A frame reached the in-process client's player: decode, let the client listeners shape it, play. */
  private static void receive(UUID channel, byte[] opus) {
    short[][] audio = {Voice.decode(opus)};
    EVENTS.fire(new ClientReceiveSoundEvent() {
      @Override
      public UUID getId() {
        return channel;
      }

      @Override
      public short[] getRawAudio() {
        return audio[0];
      }

      @Override
      public void setRawAudio(short[] raw) {
        audio[0] = raw;
      }
    });
    if (audio[0] != null) Voice.play(new Voice.Played("svc", channel, audio[0]));
  }
}
