package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import com.valderio.phone.client.Camera;
import com.valderio.phone.client.Gallery;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.Pictures;
import com.valderio.phone.client.ui.PhoneScreen;
import com.valderio.phone.client.ui.PhotoPage;
import com.valderio.phone.client.ui.ProfilePhotoPage;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket.Op;
import com.valderio.phone.net.AvatarPacket;
import com.valderio.phone.net.CuePacket;
import com.valderio.phone.net.FacePacket;
import com.valderio.phone.net.ImageAskPacket;
import com.valderio.phone.net.ImagePacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.NoticePacket;
import com.valderio.phone.net.UploadPacket;
import com.valderio.phone.net.UploadedPacket;
import com.valderio.phone.server.Cameras;
import com.valderio.phone.server.Images;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.Host;

/**
 * Camera and photos: taking photos, showing the camera pose, the gallery and screenshots, using a
 * photo elsewhere, the profile photo and faces/avatars.
 */
class PhotosTest {
  private static final int ATTACK = -100, USE = -101, OPEN_KEY = 265;

  @Test
  void cameraSavesAPhotoToTheGalleryAndClicksForPlayersNearby() throws IOException {
    ServerPlayer near = Play.player("PhoNear");
    Play.openPhone();
    Play.tapSettled("Camera");
    assertTrue(Camera.active());
    assertTrue(Play.screen().contains("Click to take a photo"));
    // Use with the camera up does not use the phone in hand: it stays shut under the camera.
    Play.run("use");
    assertTrue(Camera.active());
    assertNull(Minecraft.m_91087_().f_91080_);
    Gallery.forget();
    int before = Gallery.list().size();
    Play.take(near);

    // The shutter click is sent at most once per 250 ms of real time.
    Play.sleep(260);
    Play.run("key " + ATTACK);
    Play.until(() -> Gallery.list().size() == before + 1 && Camera.last() != null);
    Path photo = Camera.last();
    assertTrue(photo.startsWith(Gallery.dir()), photo.toString());
    BufferedImage saved = ImageIO.read(photo.toFile());
    assertNotNull(saved);
    // The 4:3 frame inside the camera's side bars.
    assertEquals(saved.getWidth() * 3 / 4, saved.getHeight());
    List<Object> got = Play.take(near);
    assertTrue(got.contains(new CuePacket(Play.local().m_19879_(), Cameras.SHUTTER)), got + " " + Play.local().m_19879_());

    // The open key puts the camera away and the phone comes back.
    Play.run("key " + OPEN_KEY);
    assertFalse(Camera.active());
    assertTrue(Minecraft.m_91087_().f_91080_ instanceof PhoneScreen);

    // Esc over the camera opens no pause menu: the camera steps back to the phone instead.
    Play.tapSettled("Camera");
    assertTrue(Camera.active());
    Play.run("key 256");
    assertFalse(Camera.active());
    assertTrue(Minecraft.m_91087_().f_91080_ instanceof PhoneScreen);
    Play.closePhone();
  }

  @Test
  void cameraKeyGTogglesTheGridAndHStepsTheFlash() throws ReflectiveOperationException {
    Play.openPhone();
    Play.tapSettled("Camera");
    // The grid shows as lines only, so its state is read from the camera.
    var grid = Camera.class.getDeclaredField("grid");
    grid.setAccessible(true);
    boolean before = grid.getBoolean(null);
    // A key is held over one tick: the grid flips once.
    Play.run("key 71");
    Play.run("wait 5");
    assertEquals(!before, grid.getBoolean(null));

    List<String> flash = List.of("Flash off", "Flash on", "Flash auto");
    int at = flash.indexOf(flash.stream().filter(Play.screen()::contains).findFirst().orElseThrow());
    for (int i = 1; i <= 3; i++) {
      Play.run("key 72");
      assertTrue(Play.screen().contains(flash.get((at + i) % 3)), Play.screen());
    }
    Play.run("key " + OPEN_KEY);
    Play.closePhone();
  }

  @Test
  void playersSeeTheCameraPoseAndLateWatchersGetIt() {
    ServerPlayer near = Play.player("PhoPose");
    int me = Play.local().m_19879_();
    Play.openPhone();
    Play.take(near);
    Play.tapSettled("Camera");
    List<Object> got = Play.take(near);
    assertTrue(got.contains(new CuePacket(me, Cameras.AIM)), got + " " + me);
    Play.run("key " + USE);
    Play.ticks(1);
    assertTrue(Camera.selfie());
    assertTrue(Play.take(near).contains(new CuePacket(me, Cameras.SELFIE)));

    ServerPlayer late = Play.player("PhoLate");
    assertTrue(Play.take(late).contains(new CuePacket(me, Cameras.SELFIE)));

    Play.run("key " + OPEN_KEY);
    Play.ticks(1);
    assertTrue(Play.take(near).contains(new CuePacket(me, Cameras.OFF)));
    Play.closePhone();

    // A respawn forgets a raised camera: the players who see the player anew are sent no pose, and
    // the same pose raised again is news to them.
    ServerPlayer aim = Play.player("PhoAim");
    Play.act(aim, Op.CAMERA, "1", "");
    assertTrue(Play.take(near).contains(new CuePacket(aim.m_19879_(), Cameras.AIM)));
    Play.run("respawn PhoAim");
    assertFalse(Play.take(near).contains(new CuePacket(aim.m_19879_(), Cameras.AIM)));
    Play.act(aim, Op.CAMERA, "1", "");
    assertTrue(Play.take(near).contains(new CuePacket(aim.m_19879_(), Cameras.AIM)));
  }

  @Test
  void galleryListsPhotosAndScreenshotsAndDeletesWithTwoTaps() throws IOException {
    snap();
    snap();
    Path shots = Minecraft.m_91087_().f_91069_.toPath().resolve("screenshots");
    Files.createDirectories(shots);
    Files.write(shots.resolve("2026-01-01_10.00.00.png"), Play.png(40, 30));
    Gallery.forget();
    List<Path> photos = Gallery.list();
    int n = photos.size();

    Play.openPhone();
    Play.tapSettled("Photos");
    assertTrue(Play.screen().contains(n + " photos"), Play.screen());
    // The first cell of the grid: 4 px in, 20 px under the tabs that sit under the header.
    int[] b = Play.box();
    Play.clickSettled(b[0] + 10, b[1] + 21 + 20 + 6);
    assertTrue(Play.onPage(PhotoPage.class));
    assertTrue(Play.screen().contains("1/" + n), Play.screen());
    Play.run("key 262");
    assertTrue(Play.screen().contains("2/" + n), Play.screen());

    // Delete sits in the fourth tool cell: the first tap arms it, the second deletes.
    Path shown = photos.get(1);
    int tools = b[1] + b[3] - 32 + 8;
    Play.clickSettled(b[0] + b[2] * 7 / 8, tools);
    assertTrue(Files.exists(shown));
    Play.clickSettled(b[0] + b[2] * 7 / 8, tools);
    assertFalse(Files.exists(shown));
    assertTrue(Play.screen().contains("Deleted") && Play.screen().contains("/" + (n - 1)), Play.screen());

    Play.run("key 256");
    assertTrue(Play.screen().contains((n - 1) + " photos"), Play.screen());
    Play.tapSettled("Screenshots");
    assertTrue(Play.screen().contains("1 screenshots"), Play.screen());
    Play.closePhone();
  }

  @Test
  void photoSetAsProfileIsUploadedStoredServedToOthersKeptAndRemoved() throws IOException {
    ServerPlayer pal = Play.player("PhoPal");
    Path photo = snap();
    Play.openPhone();
    Play.tapSettled("Photos");
    int[] b = Play.box();
    Play.clickSettled(b[0] + 10, b[1] + 21 + 20 + 6);
    assertTrue(Play.onPage(PhotoPage.class));
    // "Set as profile photo" is the third of the four tools.
    Play.clickSettled(b[0] + b[2] * 5 / 8, b[1] + b[3] - 32 + 8);
    assertTrue(Play.onPage(ProfilePhotoPage.class));
    Play.until(() -> Play.screen().contains("Use photo"));
    Play.take(pal);
    Play.tapSettled("Use photo");
    Play.until(() -> PhoneClient.photo > 0);

    PhoneData data = Play.data();
    int id = PhoneClient.photo;
    assertEquals(id, data.photoOf(Play.local().m_20148_()));
    byte[] stored = Files.readAllBytes(Images.file(Host.server, id));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(stored));
    assertTrue(image.getWidth() <= Images.PHOTO_SIDE && image.getWidth() == image.getHeight());
    assertTrue(Play.take(pal).contains(new AvatarPacket(List.of(
        new AvatarPacket.Entry(Play.local().m_20148_(), id, data.faceOf(Play.local().m_20148_()))))));
    // Another player downloads it.
    Net.CHANNEL.receive(pal, new ImageAskPacket(id));
    Play.ticks(1);
    assertArrayEquals(stored, Play.last(pal, ImagePacket.class).data());
    Play.closePhone();

    // Kept across a restart, then removed from Settings.
    Play.restart();
    assertEquals(id, Play.data().photoOf(Play.local().m_20148_()));
    pal = Play.player("PhoPal");
    Play.openPhone();
    Play.tapSettled("Settings");
    Play.tapSettled("Profile photo");
    Play.tapSettled("Remove photo");
    assertEquals(0, Play.data().photoOf(Play.local().m_20148_()));
    assertFalse(Files.exists(Images.file(Host.server, id)));
    assertEquals(0, Play.last(pal, AvatarPacket.class).entries().get(0).photo());
    Play.closePhone();
  }

  @Test
  void uploadsAreHeldToPurposeSizeAndFormatLimits() throws IOException {
    ServerPlayer up = Play.player("PhoUp");
    Play.run("give PhoUp isaacphone:phone");
    int max = ((com.valderio.phone.PhoneConfig.IMAGE_KB.get() * 1024) + UploadPacket.CHUNK - 1) / UploadPacket.CHUNK;
    Play.take(up);

    upload(up, 1, 0, max + 1, 0, new byte[10]);
    assertEquals(List.of(new NoticePacket("isaacphone.notice.image_big"), new UploadedPacket(1, 0)), Play.take(up));
    upload(up, 2, 0, 1, 0, "not a picture".getBytes());
    assertEquals(List.of(new NoticePacket("isaacphone.notice.image_bad"), new UploadedPacket(2, 0)), Play.take(up));
    // A 300 px picture is too wide for a profile photo (256) but fits a post (1024).
    upload(up, 3, 0, 1, 0, Play.png(300, 200));
    assertEquals(List.of(new NoticePacket("isaacphone.notice.image_bad"), new UploadedPacket(3, 0)), Play.take(up));
    upload(up, 4, 0, 1, 1, Play.png(300, 200));
    UploadedPacket done = Play.last(up, UploadedPacket.class);
    assertTrue(done.token() == 4 && done.image() > 0);
    assertEquals(PhoneData.Image.POST, Play.data().image(done.image()).kind);
    // A Bird avatar needs a Bird account; an unknown purpose gets no answer at all.
    Play.take(up);
    upload(up, 5, 0, 1, 2, Play.png(32, 32));
    assertEquals(new NoticePacket("isaacphone.notice.bird_account"), Play.take(up).get(0));
    upload(up, 6, 0, 1, 3, Play.png(32, 32));
    assertEquals(List.of(), Play.take(up));

    // Parts come together whatever their order; a part that does not start an upload is ignored.
    byte[] big = Play.png(200, 200);
    int half = big.length / 2;
    upload(up, 7, 1, 2, 1, java.util.Arrays.copyOfRange(big, half, big.length));
    assertEquals(List.of(), Play.take(up));
    upload(up, 8, 0, 2, 1, java.util.Arrays.copyOfRange(big, 0, half));
    upload(up, 8, 1, 2, 1, java.util.Arrays.copyOfRange(big, half, big.length));
    int id = Play.last(up, UploadedPacket.class).image();
    assertArrayEquals(big, Files.readAllBytes(Images.file(Host.server, id)));
  }

  @Test
  void facesAreStoredSpacedOutAndAvatarsReachOtherPhones() throws IOException {
    ServerPlayer face = Play.player("PhoFace");
    PhoneData data = Play.data();
    java.util.UUID id = face.m_20148_();
    Play.openPhone();

    // A skin face is a PNG twice as wide as high.
    Net.CHANNEL.receive(face, new FacePacket(Play.png(17, 8)));
    Play.ticks(1);
    assertEquals(0, data.faceOf(id));
    // The wrong shape still spends the 30 s gap, so the next one waits it out.
    Net.CHANNEL.receive(face, new FacePacket(Play.png(16, 8)));
    Play.ticks(1);
    assertEquals(0, data.faceOf(id));

    // After leaving and coming back the next face is taken, and every phone is told.
    Play.run("leave PhoFace");
    face = Play.player("PhoFace");
    Net.CHANNEL.receive(face, new FacePacket(Play.png(16, 8)));
    Play.ticks(1);
    int stored = data.faceOf(id);
    assertTrue(stored > 0);
    assertEquals(PhoneData.Image.FACE, data.image(stored).kind);
    Play.until(() -> Pictures.face(id) == stored);
    // A phone that knows nothing yet (as after rejoining) asks for the ids in a batch.
    Pictures.reset();
    assertEquals(0, Pictures.face(id));
    Play.until(() -> Pictures.face(id) == stored);
    Play.closePhone();
  }

  @Test
  void ownFaceReachesAPlayerWhoJoinedAfterTheFirstSync() {
    // A new session, with no face stored for Dev: the one its client captures is news.
    Play.restart();
    Play.run("/phone photo reset " + Game.LOCAL);
    java.util.UUID me = Play.local().m_20148_();
    assertEquals(0, Play.data().faceOf(me));
    ServerPlayer pal = Play.player("PhoOwnFace");
    Play.openPhone();
    Play.until(() -> Play.last(pal, AvatarPacket.class) != null);
    int face = Play.data().faceOf(me);
    assertTrue(face > 0);
    assertEquals(new AvatarPacket(List.of(new AvatarPacket.Entry(me, 0, face))), Play.last(pal, AvatarPacket.class));
    Play.closePhone();
  }

  // ---- helpers ----

  /** Takes one photo with the Camera app and puts the phone away; returns the saved file. */
  private static Path snap() {
    Play.openPhone();
    Gallery.forget();
    int before = Gallery.list().size();
    Play.tapSettled("Camera");
    Play.run("key " + ATTACK);
    Play.until(() -> Gallery.list().size() == before + 1 && Camera.last() != null);
    Path saved = Camera.last();
    Play.run("key " + OPEN_KEY);
    Play.closePhone();
    return saved;
  }

  private static void upload(ServerPlayer p, int token, int part, int parts, int purpose, byte[] data) {
    Net.CHANNEL.receive(p, new UploadPacket(token, part, parts, purpose, data));
    Play.ticks(1);
  }
}
