package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.net.CuePacket;
import com.valderio.phone.net.FeedPacket;
import com.valderio.phone.net.FramePacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.NoticePacket;
import com.valderio.phone.net.PeerPacket;
import com.valderio.phone.server.Cameras;
import com.valderio.phone.server.Videos;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Video calls and reactions during a call. */
class VideoTest {
  // The video layout's five controls sit 58 above the page's bottom, 18.4 apart around its middle.
  private static final int ROW = Play.BOTTOM - 58, MIDDLE = Play.LEFT + Play.WIDTH / 2;
  private static final float GAP = 18.4f;

  @AfterEach
  void hangUpAndClose() {
    Play.hangUpAll();
    Play.closePhone();
  }

  @Test
  void cameraOnSendsTheBackdropThenFlipSendsFramesToTheOtherSide() {
    ServerPlayer bob = Play.live("VidOnBob");
    Play.press("Video");
    assertEquals(Videos.FRONT, Play.last(bob, CallPacket.class).members().get(0).video());
    assertEquals(Play.last(bob, CallPacket.class).members().get(0).slot(), feed(bob, Videos.BACKDROP).slot());

    // Flip: the back camera's frames go to the other side.
    control(1);
    assertEquals(Videos.BACK, Play.last(bob, CallPacket.class).members().get(0).video());
    FeedPacket frame = feed(bob, Videos.FRAME);
    assertEquals(0xFF, frame.data()[0] & 0xFF);
    assertEquals(0xD8, frame.data()[1] & 0xFF);
  }

  @Test
  void framesAreRelayedOnlyInTheRightModeAsRealPictures() throws IOException {
    ServerPlayer ann = Play.phone("VidRelayAnn"), bob = Play.phone("VidRelayBob");
    Play.act(ann, Op.DIAL, Play.number(bob), "");
    Play.act(bob, Op.ANSWER, "", "");
    byte[] jpeg = jpeg(64, 48);

    // Front camera: a camera frame is not its to send.
    Play.act(ann, Op.VIDEO, "1", "");
    Play.take(bob);
    frame(ann, Videos.FRAME, jpeg);
    assertNull(Play.last(bob, FeedPacket.class));

    Play.act(ann, Op.VIDEO, "2", "");
    frame(ann, Videos.FRAME, new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4});
    frame(ann, Videos.FRAME, jpeg(400, 300));
    assertNull(Play.last(bob, FeedPacket.class));
    frame(ann, Videos.FRAME, jpeg);
    assertEquals(jpeg.length, Play.last(bob, FeedPacket.class).data().length);

    // With video turned off on the server, the camera stays off.
    PhoneConfig.VIDEO.set(false);
    try {
      Play.act(bob, Op.VIDEO, "1", "");
      assertEquals("isaacphone.notice.video_off", Play.last(bob, NoticePacket.class).key());
      assertEquals(Videos.OFF, Play.last(ann, CallPacket.class).members().get(0).video());
    } finally {
      PhoneConfig.VIDEO.set(true);
    }
  }

  @Test
  void reactionPopsOnTheOtherSideAndCuesPeopleNearby() {
    ServerPlayer bob = Play.live("VidReactBob"), near = Play.player("VidReactNear");
    Play.press("Video");
    Play.take(bob);
    Play.take(near);
    control(4);
    // The tray's six reactions, 14.67 wide, centred 100 above the bottom; the third one.
    Play.run("click " + Math.round(165 + 4 + 14.67f * 2.5f) + " " + (Play.BOTTOM - 100 + 11));
    PeerPacket pop = Play.last(bob, PeerPacket.class);
    assertEquals(PeerPacket.REACT, pop.kind());
    assertEquals(2, pop.value());
    assertEquals(Cameras.REACT + 2, Play.last(near, CuePacket.class).kind());
    assertEquals(Play.local().m_19879_(), Play.last(near, CuePacket.class).entity());

    // A repeat straight after, or an unknown reaction, goes nowhere.
    Play.take(bob);
    Play.act(Play.local(), Op.REACT, "2", "");
    Play.act(bob, Op.REACT, "6", "");
    assertNull(Play.last(bob, PeerPacket.class));
  }

  // --- helpers ---

  /** A frame as that player's client sends it. */
  private static void frame(ServerPlayer p, int kind, byte[] data) {
    Net.CHANNEL.receive(p, new FramePacket(kind, data));
    Play.ticks(20);
  }

  private static byte[] jpeg(int w, int h) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
    return out.toByteArray();
  }

  /**
   * The first picture of that kind relayed to the player, waiting up to two seconds: the local
   * client encodes its pictures on a worker thread.
   */
  private static FeedPacket feed(ServerPlayer to, int kind) {
    for (int i = 0; i < 80; i++) {
      for (Object o : Play.take(to)) if (o instanceof FeedPacket f && f.kind() == kind) return f;
      Play.ticks(1);
      Play.sleep(25);
    }
    throw new AssertionError("no picture of kind " + kind + " reached " + to.m_36316_().getName());
  }

  /** Taps one of the video layout's controls: camera, flip, mic, sound, react. */
  private static void control(int i) {
    Play.run("click " + Math.round(MIDDLE + (i - 2) * GAP) + " " + ROW);
    Play.run("wait 5");
  }
}
