// Stand-in for Forge's SimpleChannel (not the real class): delivers packets in-process between the
// local client and the server. Every packet is encoded into a FriendlyByteBuf and decoded again, and
// its handler runs on the receiving side's main thread (through its execute queue). Players with no
// client in this process get the decoded packets appended to standin.Host.SENT instead.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import standin.Host;

public class SimpleChannel {
  private final ResourceLocation name;
  private final Map<Class<?>, MessageBuilder<?>> byType = new HashMap<>();
  private final Map<Integer, MessageBuilder<?>> byId = new HashMap<>();

  public SimpleChannel(ResourceLocation name) {
    this.name = name;
  }

  public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection dir) {
    return new MessageBuilder<>(this, type, id, dir);
  }

  /** From the in-process client to the server, sent by the local player. */
  public void sendToServer(Object msg) {
    if (Host.localPlayer == null) {
      warn("no connection to a server, dropped " + msg.getClass().getSimpleName());
      return;
    }
    receive(Host.localPlayer, msg);
  }

  /**
   * Extra for the stand-in game: the server gets {@code msg} as if {@code sender}'s client had sent it.
   */
  public void receive(ServerPlayer sender, Object msg) {
    MessageBuilder<?> m = find(msg);
    if (m.dir != NetworkDirection.PLAY_TO_SERVER) {
      warn(msg.getClass().getSimpleName() + " is not a packet to the server, dropped");
      return;
    }
    MinecraftServer server = Host.server;
    if (server == null) {
      warn("no server running, dropped " + msg.getClass().getSimpleName());
      return;
    }
    Object decoded = m.copy(msg);
    NetworkEvent.Context ctx = new NetworkEvent.Context(sender);
    server.execute(() -> m.handle(decoded, ctx));
  }

  /** From the server to the target's players. */
  public void send(PacketDistributor.PacketTarget target, Object msg) {
    MessageBuilder<?> m = find(msg);
    if (m.dir != NetworkDirection.PLAY_TO_CLIENT) {
      warn(msg.getClass().getSimpleName() + " is not a packet to clients, dropped");
      return;
    }
    for (ServerPlayer p : target.players()) {
      // A player that left (or was removed) has no connection any more.
      if (p == null || p.m_213877_()) continue;
      Object decoded = m.copy(msg);
      if (p == Host.localPlayer && Host.isClient()) {
        NetworkEvent.Context ctx = new NetworkEvent.Context(null);
        Minecraft.m_91087_().execute(() -> m.handle(decoded, ctx));
      } else {
        Host.SENT.computeIfAbsent(p.m_20148_(), k -> new ArrayList<>()).add(decoded);
      }
    }
  }

  private MessageBuilder<?> find(Object msg) {
    MessageBuilder<?> m = byType.get(msg.getClass());
    if (m == null)
      throw new IllegalArgumentException("Unregistered packet " + msg.getClass().getName() + " on channel " + name);
    return m;
  }

  private void add(MessageBuilder<?> m) {
    if (m.encoder == null || m.decoder == null || m.handler == null)
      throw new IllegalStateException("Packet " + m.type.getName() + " needs an encoder, a decoder and a handler");
    if (byId.containsKey(m.id))
      throw new IllegalStateException("Packet id " + m.id + " used twice on channel " + name);
    if (byType.containsKey(m.type))
      throw new IllegalStateException("Packet " + m.type.getName() + " registered twice on channel " + name);
    byId.put(m.id, m);
    byType.put(m.type, m);
  }

  private void warn(String what) {
    System.err.println("[standin] channel " + name + ": " + what);
  }

  public static class MessageBuilder<MSG> {
    private final SimpleChannel channel;
    private final Class<MSG> type;
    private final int id;
    private final NetworkDirection dir;
    private BiConsumer<MSG, FriendlyByteBuf> encoder;
    private Function<FriendlyByteBuf, MSG> decoder;
    private BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler;

    MessageBuilder(SimpleChannel channel, Class<MSG> type, int id, NetworkDirection dir) {
      this.channel = channel;
      this.type = type;
      this.id = id;
      this.dir = dir;
    }

    public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> enc) {
      encoder = enc;
      return this;
    }

    public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> dec) {
      decoder = dec;
      return this;
    }

    /** The handler runs on the receiving side's game thread. */
    public MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
      this.handler = handler;
      return this;
    }

    public void add() {
      channel.add(this);
    }

    /** Encodes and decodes the message, as it would cross the network. */
    private MSG copy(Object msg) {
      FriendlyByteBuf buf = new FriendlyByteBuf();
      encoder.accept(type.cast(msg), buf);
      MSG out = decoder.apply(buf);
      if (buf.readableBytes() > 0)
        channel.warn(type.getSimpleName() + " left " + buf.readableBytes() + " bytes unread");
      return out;
    }

    private void handle(Object decoded, NetworkEvent.Context ctx) {
      handler.accept(type.cast(decoded), () -> ctx);
    }
  }
}
