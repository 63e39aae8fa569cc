/*
 * Sets up the mod's one network channel, registers every packet class on it with a direction, an
 * encoder, a buffer-constructor decoder and a handler, and offers send helpers plus a
 * nullable-UUID codec for the packet classes. Ids come from a counter in call order, so client and
 * server only agree on what each id means when both run register() with the same list in the same
 * order. The channel accepts a peer only when its version string equals VERSION.
 */
package com.valderio.phone.net;

import com.valderio.phone.IsaacPhone;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.jetbrains.annotations.Nullable;

/** The network channel. Packet ids follow the registration order. */
public final class Net {
  /**
   * Both accept predicates compare the peer's version string against this exact text, so it has to
   * change whenever a packet layout or the registration list changes, or old and new peers would
   * misread each other.
   */
  private static final String VERSION = "10";

  /**
   * Built once when the class loads; the supplier reports VERSION to the peer, and the two
   * predicates accept only an exact match of it.
   */
  public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
      IsaacPhone.id("main"), () -> VERSION,
      VERSION::equals, VERSION::equals);

  /**
   * Registers 37 packet classes with ids 0 to 36; seven go client to server and the rest server to
   * client.
   */
  public static void register() {
    // Post-increment hands ActionPacket 0, HelloPacket 1, SyncPacket 2 and so on down to
    // GamePacket 36, so inserting or moving a line shifts every later id.
    int id = 0;
    // Client-to-server; consumerMainThread runs handle on the main thread rather than the network
    // thread that decoded the packet.
    CHANNEL.messageBuilder(ActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(ActionPacket::encode).decoder(ActionPacket::new).consumerMainThread(ActionPacket::handle).add();
    CHANNEL.messageBuilder(HelloPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(HelloPacket::encode).decoder(HelloPacket::new).consumerMainThread(HelloPacket::handle).add();
    CHANNEL.messageBuilder(SyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(SyncPacket::encode).decoder(SyncPacket::new).consumerMainThread(SyncPacket::handle).add();
    CHANNEL.messageBuilder(ChatPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ChatPacket::encode).decoder(ChatPacket::new).consumerMainThread(ChatPacket::handle).add();
    CHANNEL.messageBuilder(MessagePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(MessagePacket::encode).decoder(MessagePacket::new).consumerMainThread(MessagePacket::handle).add();
    CHANNEL.messageBuilder(CallPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(CallPacket::encode).decoder(CallPacket::new).consumerMainThread(CallPacket::handle).add();
    CHANNEL.messageBuilder(RecentPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(RecentPacket::encode).decoder(RecentPacket::new).consumerMainThread(RecentPacket::handle).add();
    CHANNEL.messageBuilder(NoticePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(NoticePacket::encode).decoder(NoticePacket::new).consumerMainThread(NoticePacket::handle).add();
    CHANNEL.messageBuilder(VoicemailPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(VoicemailPacket::encode).decoder(VoicemailPacket::new).consumerMainThread(VoicemailPacket::handle).add();
    CHANNEL.messageBuilder(TypingPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(TypingPacket::encode).decoder(TypingPacket::new).consumerMainThread(TypingPacket::handle).add();
    CHANNEL.messageBuilder(NotePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(NotePacket::encode).decoder(NotePacket::new).consumerMainThread(NotePacket::handle).add();
    CHANNEL.messageBuilder(ThreadPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ThreadPacket::encode).decoder(ThreadPacket::new).consumerMainThread(ThreadPacket::handle).add();
    // Client-to-server, like ImageAskPacket, AvatarAskPacket, FacePacket, FramePacket and
    // AppSavePacket below; the remaining packets all go server to client.
    CHANNEL.messageBuilder(UploadPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(UploadPacket::encode).decoder(UploadPacket::new).consumerMainThread(UploadPacket::handle).add();
    CHANNEL.messageBuilder(UploadedPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(UploadedPacket::encode).decoder(UploadedPacket::new).consumerMainThread(UploadedPacket::handle).add();
    CHANNEL.messageBuilder(ImageAskPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(ImageAskPacket::encode).decoder(ImageAskPacket::new).consumerMainThread(ImageAskPacket::handle).add();
    CHANNEL.messageBuilder(ImagePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ImagePacket::encode).decoder(ImagePacket::new).consumerMainThread(ImagePacket::handle).add();
    CHANNEL.messageBuilder(AvatarAskPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(AvatarAskPacket::encode).decoder(AvatarAskPacket::new).consumerMainThread(AvatarAskPacket::handle).add();
    CHANNEL.messageBuilder(AvatarPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(AvatarPacket::encode).decoder(AvatarPacket::new).consumerMainThread(AvatarPacket::handle).add();
    CHANNEL.messageBuilder(BirdPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(BirdPacket::encode).decoder(BirdPacket::new).consumerMainThread(BirdPacket::handle).add();
    CHANNEL.messageBuilder(TalkPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(TalkPacket::encode).decoder(TalkPacket::new).consumerMainThread(TalkPacket::handle).add();
    CHANNEL.messageBuilder(CallEventPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(CallEventPacket::encode).decoder(CallEventPacket::new).consumerMainThread(CallEventPacket::handle).add();
    CHANNEL.messageBuilder(NewsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(NewsPacket::encode).decoder(NewsPacket::new).consumerMainThread(NewsPacket::handle).add();
    CHANNEL.messageBuilder(AdminPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(AdminPacket::encode).decoder(AdminPacket::new).consumerMainThread(AdminPacket::handle).add();
    CHANNEL.messageBuilder(FacePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(FacePacket::encode).decoder(FacePacket::new).consumerMainThread(FacePacket::handle).add();
    CHANNEL.messageBuilder(LinePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(LinePacket::encode).decoder(LinePacket::new).consumerMainThread(LinePacket::handle).add();
    CHANNEL.messageBuilder(RingPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(RingPacket::encode).decoder(RingPacket::new).consumerMainThread(RingPacket::handle).add();
    CHANNEL.messageBuilder(CuePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(CuePacket::encode).decoder(CuePacket::new).consumerMainThread(CuePacket::handle).add();
    CHANNEL.messageBuilder(FramePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(FramePacket::encode).decoder(FramePacket::new).consumerMainThread(FramePacket::handle).add();
    CHANNEL.messageBuilder(FeedPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(FeedPacket::encode).decoder(FeedPacket::new).consumerMainThread(FeedPacket::handle).add();
    CHANNEL.messageBuilder(PeerPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(PeerPacket::encode).decoder(PeerPacket::new).consumerMainThread(PeerPacket::handle).add();
    CHANNEL.messageBuilder(PatchPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(PatchPacket::encode).decoder(PatchPacket::new).consumerMainThread(PatchPacket::handle).add();
    CHANNEL.messageBuilder(LivePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(LivePacket::encode).decoder(LivePacket::new).consumerMainThread(LivePacket::handle).add();
    // WeatherPacket gets id 32.
    CHANNEL.messageBuilder(WeatherPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(WeatherPacket::encode).decoder(WeatherPacket::new).consumerMainThread(WeatherPacket::handle).add();
    CHANNEL.messageBuilder(AppsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(AppsPacket::encode).decoder(AppsPacket::new).consumerMainThread(AppsPacket::handle).add();
    CHANNEL.messageBuilder(AppSavePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(AppSavePacket::encode).decoder(AppSavePacket::new).consumerMainThread(AppSavePacket::handle).add();
    // PinsPacket gets id 35.
    CHANNEL.messageBuilder(PinsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(PinsPacket::encode).decoder(PinsPacket::new).consumerMainThread(PinsPacket::handle).add();
    // Last registration, GamePacket with id 36; a new packet appended after it gets 37 without
    // disturbing existing ids.
    CHANNEL.messageBuilder(GamePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(GamePacket::encode).decoder(GamePacket::new).consumerMainThread(GamePacket::handle).add();
  }

  /** Client to server. */
  public static void toServer(Object msg) {
    // The channel picks the id from msg's class, so msg must be an instance of one of the classes
    // registered above.
    CHANNEL.sendToServer(msg);
  }

  /** One player. */
  public static void toPlayer(ServerPlayer player, Object msg) {
    // Sends to this one player's connection only.
    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
  }

  /** Everyone tracking {@code player}. */
  public static void toTrackers(ServerPlayer player, Object msg) {
    // TRACKING_ENTITY reaches the players tracking this player but not the player itself, which
    // would need a separate toPlayer call.
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player), msg);
  }

  /**
   * Package-private so the packet classes share one layout: a presence flag, then the id only when
   * it is non-null, so a null costs a single byte.
   */
  static void writeUuid(FriendlyByteBuf buf, @Nullable UUID id) {
    buf.writeBoolean(id != null);
    if (id != null) {
      buf.m_130077_(id);
    }
  }

  @Nullable
  static UUID readUuid(FriendlyByteBuf buf) {
    // Reads the flag first and the id only when the flag is true, mirroring writeUuid; if the two
    // drift apart every later field in the packet is misread.
    return buf.readBoolean() ? buf.m_130259_() : null;
  }

  /**
   * Holds only static members, so it is never instantiated.
   */
  private Net() {
  }
}
