// Stand-in host glue: drives the stand-ins of the two voice mods, Plasmo Voice (su.plo.voice.standin.Pv)
// and Simple Voice Chat (de.maxhenkel.voicechat.standin.Svc). Each one acts only while ModList says its
// mod is loaded ("plasmovoice", "voicechat"; see the System property standin.mods).
// The stand-in game calls these at the moments the real mods act:
//   load()          after the mod is loaded (standin.Loader.load): finds the voice chat plugins, makes
//                   them, initializes them and lets them register their events (Plasmo addons are
//                   loaded by the mod itself, from its constructor, and are initialized at once)
//   started()       after ServerStartedEvent: the voice servers are up
//   left(player)    when a player leaves, while it is still online
//   stopped()       when the server stops, after ServerStoppingEvent
// A run or a test makes a player talk with speak(player, samples): 48 kHz mono 16-bit samples, cut into
// 20 ms frames of 960 samples, each sent as one voice packet by that player's pretend client; silent(player)
// ends the talk. What came out: heard(listener) lists every frame the mod's sources/channels delivered to
// that player (server side); played() lists what the in-process client played, after the mod's client
// hooks shaped it. A frame's "codec" is plain 16-bit little-endian PCM (no Opus); encryption is identity.
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import de.maxhenkel.voicechat.standin.Svc;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

import su.plo.voice.api.server.event.audio.capture.PlayerServerActivationEndEvent;
import su.plo.voice.api.server.event.audio.capture.PlayerServerActivationEvent;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;
import su.plo.voice.standin.Pv;

public final class Voice {
  /** Samples in one 20 ms frame at 48 kHz. */
  public static final int FRAME = 960;
  /** Players whose client runs no voice mod: they neither send nor receive voice. */
  public static final Set<UUID> NO_VOICE = new HashSet<>();
  /** Each player's Simple Voice Chat group, by name (players in one group hear each other anyway). */
  public static final Map<UUID, String> GROUPS = new HashMap<>();

  /**
   * A frame delivered to a listener: via "plasmo-direct", "plasmo-entity", "svc-static" or
   * "svc-entity"; stream is the source or channel id; sender the Plasmo direct source's sender.
   */
  public record Heard(UUID listener, String via, UUID stream, @Nullable UUID sender, byte[] data, long sequence) {
    public short[] samples() {
      return decode(data);
    }
  }

  /** A buffer the in-process client played: via "plasmo" or "svc", the stream id, the samples as played. */
  public record Played(String via, UUID stream, short[] samples) {}

  // Concurrent: the mod plays clips back from its own timer thread while a run reads them.
  private static final Map<UUID, List<Heard>> HEARD = new ConcurrentHashMap<>();
  private static final List<Played> PLAYED = new CopyOnWriteArrayList<>();
  private static final Map<UUID, Long> SEQUENCE = new HashMap<>();

  private Voice() {}

  public static boolean plasmo() {
    return ModList.get().isLoaded("plasmovoice");
  }

  public static boolean svc() {
    return ModList.get().isLoaded("voicechat");
  }

  public static void load() {
    if (svc()) Svc.loadPlugins();
  }

  public static void started() {
    if (plasmo()) Pv.ADDONS.startServer();
    if (svc()) Svc.started();
  }

  public static void left(ServerPlayer p) {
    if (svc()) Svc.disconnected(p.m_20148_());
  }

  public static void stopped() {
    if (plasmo()) Pv.ADDONS.stopServer();
    if (svc()) Svc.stopped();
  }

  /** The player talks: one voice packet per 20 ms frame, to every loaded voice mod. */
  public static void speak(ServerPlayer p, short[] samples) {
    UUID id = p.m_20148_();
    if (NO_VOICE.contains(id)) return;
    for (int at = 0; at < samples.length; at += FRAME) {
      short[] frame = new short[Math.min(FRAME, samples.length - at)];
      System.arraycopy(samples, at, frame, 0, frame.length);
      byte[] data = encode(frame);
      long seq = SEQUENCE.merge(id, 1L, Long::sum);
      if (plasmo()) {
        Pv.SERVER.events.fire(new PlayerServerActivationEvent(new Pv.Player(p), Pv.PROXIMITY,
            new PlayerAudioPacket(data, seq, (short) Pv.DISTANCE, false)));
      }
      if (svc()) Svc.microphone(p, data);
    }
  }

  /** The player stops talking (Plasmo sends an end; Simple Voice Chat has none). */
  public static void silent(ServerPlayer p) {
    UUID id = p.m_20148_();
    if (NO_VOICE.contains(id) || !plasmo()) return;
    long seq = SEQUENCE.merge(id, 1L, Long::sum);
    Pv.SERVER.events.fire(new PlayerServerActivationEndEvent(new Pv.Player(p), Pv.PROXIMITY,
        new PlayerAudioEndPacket(seq, (short) Pv.DISTANCE)));
  }

  /** Every frame delivered to this player so far. */
  public static List<Heard> heard(UUID listener) {
    return List.copyOf(HEARD.getOrDefault(listener, List.of()));
  }

  /** Every buffer the in-process client played so far. */
  public static List<Played> played() {
    return List.copyOf(PLAYED);
  }

  /** Called by the voice stand-ins for each frame they deliver. */
  public static void hear(Heard h) {
    HEARD.computeIfAbsent(h.listener(), k -> new CopyOnWriteArrayList<>()).add(h);
  }

  /** Called by the voice stand-ins for each buffer the client plays. */
  public static void play(Played p) {
    PLAYED.add(p);
  }

  public static byte[] encode(short[] samples) {
    byte[] out = new byte[samples.length * 2];
    for (int i = 0; i < samples.length; i++) {
      out[2 * i] = (byte) samples[i];
      out[2 * i + 1] = (byte) (samples[i] >> 8);
    }
    return out;
  }

  public static short[] decode(byte[] data) {
    short[] out = new short[data.length / 2];
    for (int i = 0; i < out.length; i++) {
      out[i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
    }
    return out;
  }
}
