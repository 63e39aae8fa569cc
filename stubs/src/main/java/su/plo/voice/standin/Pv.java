// Stand-in for the Plasmo Voice mod itself (not the real mod): one in-process voice server and client
// behind the API interfaces. No networking, no codec: a frame is passed on as the bytes it was sent
// with (standin.Voice's 16-bit PCM), and the encryption is identity.
// What it keeps: every line (Server.lines.byName) and every source a line made (Line.sources); each
// frame's listener is recorded in standin.Voice.heard(listener), and frames for the in-process client's
// player are played to the client addons (AudioSourceInitialized/AudioSourceWrite events) and end up
// in standin.Voice.played(). With an OpenAL context each client source is a real AL source, and its
// position is set with every frame it plays, after an AlSourceUpdateParamEvent that may cancel it.
package su.plo.voice.standin;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.AL10;

import standin.Host;
import standin.Native;
import standin.Voice;
import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.AddonLoaderScope;
import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.audio.device.source.AlSource;
import su.plo.voice.api.client.audio.line.ClientSourceLine;
import su.plo.voice.api.client.audio.line.ClientSourceLineManager;
import su.plo.voice.api.client.audio.source.ClientAudioSource;
import su.plo.voice.api.client.event.audio.device.source.AlSourceUpdateParamEvent;
import su.plo.voice.api.client.event.audio.source.AudioSourceInitializedEvent;
import su.plo.voice.api.client.event.audio.source.AudioSourceWriteEvent;
import su.plo.voice.api.encryption.Encryption;
import su.plo.voice.api.event.EventBus;
import su.plo.voice.api.event.EventSubscribe;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.capture.PlayerActivationInfo;
import su.plo.voice.api.server.audio.capture.ServerActivation;
import su.plo.voice.api.server.audio.line.BaseServerSourceLine;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.line.ServerSourceLineManager;
import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerEntitySource;
import su.plo.voice.api.server.config.ServerConfig;
import su.plo.voice.api.server.player.McServerEntity;
import su.plo.voice.api.server.player.McServerPlayer;
import su.plo.voice.api.server.player.ServerPlayerManager;
import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.proto.data.audio.source.DirectSourceInfo;
import su.plo.voice.proto.data.audio.source.EntitySourceInfo;
import su.plo.voice.proto.data.audio.source.SourceInfo;
import su.plo.voice.proto.data.player.MinecraftGameProfile;

public final class Pv {
  /** The proximity distance the stand-in config reports and speech packets carry. */
  public static final int DISTANCE = 16;
  /** The only activation: proximity, mono. */
  public static final ServerActivation PROXIMITY = new ServerActivation() {
    @Override
    public boolean isProximity() {
      return true;
    }

    @Override
    public boolean isStereoSupported() {
      return false;
    }
  };

  public static final Addons ADDONS = new Addons();
  public static final Server SERVER = new Server();
  public static final Client CLIENT = new Client();

  private Pv() {}

  /** The online player with this id, null when none (or no server). */
  static @Nullable ServerPlayer online(UUID id) {
    return Host.server == null ? null : Host.server.m_6846_().m_11259_(id);
  }

  // ---------------------------------------------------------------- addons

  /** Loads addons: injects the API, subscribes their @EventSubscribe methods, initializes them. */
  public static final class Addons implements AddonsLoader {
    /** Every addon loaded, in order, mapped to whether it is initialized now. */
    public final Map<Object, Boolean> loaded = new LinkedHashMap<>();

    @Override
    public void load(Object addon) {
      Addon meta = addon.getClass().getAnnotation(Addon.class);
      if (meta == null) throw new IllegalArgumentException(addon.getClass().getName() + " has no @Addon");
      if (meta.scope() == AddonLoaderScope.CLIENT && !Host.isClient())
        throw new IllegalStateException("client addon " + meta.id() + " loaded with no client");
      if (loaded.containsKey(addon)) return;
      loaded.put(addon, false);
      start(addon);
    }

    private static boolean client(Object addon) {
      return addon.getClass().getAnnotation(Addon.class).scope() == AddonLoaderScope.CLIENT;
    }

    private void start(Object addon) {
      Object api = client(addon) ? CLIENT : SERVER;
      for (Class<?> c = addon.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
        for (Field f : c.getDeclaredFields()) {
          if (!f.isAnnotationPresent(InjectPlasmoVoice.class) || !f.getType().isInstance(api)) continue;
          try {
            f.setAccessible(true);
            f.set(addon, api);
          } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
          }
        }
      }
      (client(addon) ? CLIENT.events : SERVER.events).register(addon, addon);
      loaded.put(addon, true);
      if (addon instanceof AddonInitializer init) init.onAddonInitialize();
    }

    /** The voice server started: initializes server addons that a stop shut down. */
    public void startServer() {
      for (Object addon : new ArrayList<>(loaded.keySet())) {
        if (!client(addon) && !loaded.get(addon)) start(addon);
      }
    }

    /** The voice server stops: shuts server addons down and drops every line. */
    public void stopServer() {
      for (Object addon : new ArrayList<>(loaded.keySet())) {
        if (client(addon) || !loaded.get(addon)) continue;
        loaded.put(addon, false);
        if (addon instanceof AddonInitializer init) init.onAddonShutdown();
        SERVER.events.unregister(addon);
      }
      for (Line line : new ArrayList<>(SERVER.lines.byName.values())) SERVER.lines.unregister(line);
    }
  }

  // ---------------------------------------------------------------- events

  /** Calls every @EventSubscribe method whose parameter type takes the event, in registration order. */
  public static final class Events implements EventBus {
    private record Handler(Object addon, Object listener, Method method) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void register(Object addon, Object listener) {
      for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
        for (Method m : c.getDeclaredMethods()) {
          if (!m.isAnnotationPresent(EventSubscribe.class) || m.getParameterCount() != 1) continue;
          m.setAccessible(true);
          handlers.add(new Handler(addon, listener, m));
        }
      }
    }

    @Override
    public void unregister(Object addon) {
      handlers.removeIf(h -> h.addon == addon);
    }

    /** Delivers the event; a handler's exception is thrown on to the caller. */
    public <E> E fire(E event) {
      for (Handler h : handlers) {
        if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
        try {
          h.method.invoke(h.listener, event);
        } catch (InvocationTargetException e) {
          if (e.getCause() instanceof RuntimeException r) throw r;
          if (e.getCause() instanceof Error r) throw r;
          throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
      return event;
    }
  }

  // ---------------------------------------------------------------- server

  public static final class Server implements PlasmoVoiceServer {
    public final Events events = new Events();
    public final Lines lines = new Lines();
    private final ServerPlayerManager players = id -> Optional.ofNullable(online(id)).map(Player::new);
    private final ServerConfig config = () -> () -> () -> DISTANCE;
    private final Encryption encryption = new Encryption() {
      @Override
      public byte[] encrypt(byte[] data) {
        return data;
      }

      @Override
      public byte[] decrypt(byte[] data) {
        return data;
      }
    };

    @Override
    public ServerSourceLineManager getSourceLineManager() {
      return lines;
    }

    @Override
    public EventBus getEventBus() {
      return events;
    }

    @Override
    public ServerPlayerManager getPlayerManager() {
      return players;
    }

    @Override
    public ServerConfig getConfig() {
      return config;
    }

    @Override
    public Encryption getDefaultEncryption() {
      return encryption;
    }
  }

  /** A player as Plasmo Voice sees it; it has voice chat unless listed in standin.Voice.NO_VOICE. */
  public static final class Player implements VoiceServerPlayer, McServerPlayer {
    public final ServerPlayer player;

    public Player(ServerPlayer player) {
      this.player = player;
    }

    @Override
    public McServerPlayer getInstance() {
      return this;
    }

    @Override
    public UUID getUuid() {
      return player.m_20148_();
    }

    @Override
    public boolean hasVoiceChat() {
      return !Voice.NO_VOICE.contains(getUuid());
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Player p && p.getUuid().equals(getUuid());
    }

    @Override
    public int hashCode() {
      return getUuid().hashCode();
    }
  }

  public static final class Lines implements ServerSourceLineManager {
    /** Registered lines by name. */
    public final Map<String, Line> byName = new LinkedHashMap<>();

    @Override
    public BaseServerSourceLine.Builder<ServerSourceLine> createBuilder(Object addon, String name, String translation,
        InputStream icon, int weight) {
      return builder(name);
    }

    @Override
    public BaseServerSourceLine.Builder<ServerSourceLine> createBuilder(Object addon, String name, String translation,
        String iconPath, int weight) {
      return builder(name);
    }

    private BaseServerSourceLine.Builder<ServerSourceLine> builder(String name) {
      return new BaseServerSourceLine.Builder<>() {
        @Override
        public BaseServerSourceLine.Builder<ServerSourceLine> setDefaultVolume(double v) {
          return this;
        }

        @Override
        public ServerSourceLine build() {
          Line line = new Line(name);
          byName.put(name, line);
          return line;
        }
      };
    }

    @Override
    public void unregister(ServerSourceLine line) {
      if (!(line instanceof Line l) || byName.get(l.name) != l) return;
      byName.remove(l.name);
      for (Source s : l.sources) s.remove();
    }
  }

  /** A source line; the client side sees the same object (by name) through its line manager. */
  public static final class Line implements ServerSourceLine, ClientSourceLine {
    public final String name;
    public final UUID id;
    /** Every source made on this line, removed ones included. */
    public final List<Source> sources = new ArrayList<>();

    Line(String name) {
      this.name = name;
      this.id = UUID.nameUUIDFromBytes(("line:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getId() {
      return id;
    }

    @Override
    public ServerDirectSource createDirectSource(VoiceServerPlayer to, boolean stereo) {
      Direct s = new Direct(this, to.getInstance().getUuid(), stereo);
      sources.add(s);
      return s;
    }

    @Override
    public ServerEntitySource createEntitySource(McServerEntity entity, boolean stereo) {
      Around s = new Around(this, ((Player) entity).player, stereo);
      sources.add(s);
      return s;
    }
  }

  /** What direct and entity sources share. */
  public abstract static class Source {
    public final UUID id = UUID.randomUUID();
    public final Line line;
    public boolean stereo;
    public boolean removed;

    Source(Line line, boolean stereo) {
      this.line = line;
      this.stereo = stereo;
    }

    /** Who a frame at this distance reaches now. */
    abstract List<ServerPlayer> targets(short distance);

    abstract SourceInfo info();

    abstract String via();

    @Nullable
    UUID sender() {
      return null;
    }

    boolean frame(byte[] data, long seq, short distance) {
      if (removed) return false;
      for (ServerPlayer p : targets(distance)) {
        Voice.hear(new Voice.Heard(p.m_20148_(), via(), this.id, sender(), data, seq));
        if (Host.isClient() && p == Host.localPlayer) CLIENT.write(this, data);
      }
      return true;
    }

    boolean end(long seq) {
      if (removed) return false;
      return true;
    }

    public void setStereo(boolean stereo) {
      this.stereo = stereo;
    }

    public void remove() {
      removed = true;
      Played played = CLIENT.sources.remove(id);
      if (played != null && Native.al()) AL10.alDeleteSources((int) played.getSource().getPointer());
    }
  }

  /** A direct source: every frame goes to its one target, if online with voice chat. */
  public static final class Direct extends Source implements ServerDirectSource {
    public final UUID target;
    public @Nullable VoicePlayer sender;

    Direct(Line line, UUID target, boolean stereo) {
      super(line, stereo);
      this.target = target;
    }

    @Override
    List<ServerPlayer> targets(short distance) {
      ServerPlayer p = online(target);
      return p == null || Voice.NO_VOICE.contains(target) ? List.of() : List.of(p);
    }

    @Override
    SourceInfo info() {
      MinecraftGameProfile profile = sender == null ? null : new MinecraftGameProfile(sender.getInstance().getUuid());
      return new DirectSourceInfo(id, line.id, profile);
    }

    @Override
    String via() {
      return "plasmo-direct";
    }

    @Override
    UUID sender() {
      return sender == null ? null : sender.getInstance().getUuid();
    }

    @Override
    public void setSender(VoicePlayer sender) {
      this.sender = sender;
    }

    @Override
    public boolean sendAudioFrame(byte[] frame, long seq) {
      return frame(frame, seq, (short) 0);
    }

    @Override
    public boolean sendAudioFrame(byte[] frame, long seq, PlayerActivationInfo info) {
      return frame(frame, seq, (short) 0);
    }

    @Override
    public boolean sendAudioEnd(long seq) {
      return end(seq);
    }
  }

  /**
   * An entity source: a frame reaches every online player with voice chat in the entity's level within
   * the frame's distance of it that every filter lets through.
   */
  public static final class Around extends Source implements ServerEntitySource {
    public final ServerPlayer entity;
    public final List<Predicate<VoicePlayer>> filters = new ArrayList<>();

    Around(Line line, ServerPlayer entity, boolean stereo) {
      super(line, stereo);
      this.entity = entity;
    }

    @Override
    List<ServerPlayer> targets(short distance) {
      List<ServerPlayer> out = new ArrayList<>();
      if (Host.server == null || entity.m_213877_()) return out;
      for (ServerPlayer p : Host.server.m_6846_().m_11314_()) {
        Player voice = new Player(p);
        if (p.m_9236_() != entity.m_9236_() || !voice.hasVoiceChat()
            || p.m_20280_(entity) > (double) distance * distance) continue;
        if (filters.stream().allMatch(f -> f.test(voice))) out.add(p);
      }
      return out;
    }

    @Override
    SourceInfo info() {
      return new EntitySourceInfo(id, line.id);
    }

    @Override
    String via() {
      return "plasmo-entity";
    }

    @Override
    public void addFilter(Predicate<VoicePlayer> filter) {
      filters.add(filter);
    }

    @Override
    public boolean sendAudioFrame(byte[] frame, long seq, short distance, PlayerActivationInfo info) {
      return frame(frame, seq, distance);
    }

    @Override
    public boolean sendAudioEnd(long seq, short distance) {
      return end(seq);
    }
  }

  // ---------------------------------------------------------------- client

  public static final class Client implements PlasmoVoiceClient {
    public final Events events = new Events();
    /** The client's sources, by server source id. */
    public final Map<UUID, Played> sources = new LinkedHashMap<>();
    private final ClientSourceLineManager lines = name -> Optional.ofNullable(SERVER.lines.byName.get(name));
    private long pointers;

    @Override
    public ClientSourceLineManager getSourceLineManager() {
      return lines;
    }

    /** A frame reached the in-process client's player: decrypt, decode, let the addons shape it, play. */
    void write(Source from, byte[] data) {
      Played source = sources.get(from.id);
      if (source == null) {
        source = new Played(from.info(), new Al(Native.al() ? AL10.alGenSources() : ++pointers, from.stereo ? 2 : 1));
        sources.put(from.id, source);
        events.fire(new AudioSourceInitializedEvent(source));
      }
      short[] samples;
      try {
        samples = Voice.decode(SERVER.encryption.decrypt(data));
      } catch (Exception e) {
        return;
      }
      events.fire(new AudioSourceWriteEvent(source, samples));
      if (Native.al()) place(source, from);
      Voice.play(new Voice.Played("plasmo", from.id, samples));
    }

    /**
     * Sets where a source plays, unless an addon takes that over: a direct source at the listener
     * (relative 0, 0, 0), an entity source at the entity.
     */
    private void place(Played source, Source from) {
      if (events.fire(new AlSourceUpdateParamEvent(source.getSource(), AL10.AL_POSITION)).isCancelled()) return;
      int al = (int) source.getSource().getPointer();
      if (from instanceof Around around) {
        ServerPlayer e = around.entity;
        AL10.alSourcei(al, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
        AL10.alSource3f(al, AL10.AL_POSITION, (float) e.m_20185_(), (float) e.m_20186_(), (float) e.m_20189_());
      } else {
        AL10.alSourcei(al, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        AL10.alSource3f(al, AL10.AL_POSITION, 0, 0, 0);
      }
    }
  }

  /** A source as the client plays it. */
  public static final class Played implements ClientAudioSource<SourceInfo> {
    private final SourceInfo info;
    private final AlSource al;

    Played(SourceInfo info, AlSource al) {
      this.info = info;
      this.al = al;
    }

    @Override
    public SourceInfo getSourceInfo() {
      return info;
    }

    @Override
    public AlSource getSource() {
      return al;
    }
  }

  /** An OpenAL source: a real one's name with an OpenAL context, else a made-up name. */
  private static final class Al implements AlSource {
    private final long pointer;
    private final int channels;

    Al(long pointer, int channels) {
      this.pointer = pointer;
      this.channels = channels;
    }

    @Override
    public long getPointer() {
      return pointer;
    }

    @Override
    public int getChannels() {
      return channels;
    }
  }
}
