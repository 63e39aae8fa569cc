/*
 * Draws the call overlay each frame from the shared `PhoneClient.call` view, and draws nothing
 * while the GUI is hidden, the phone screen is open, or the call is idle or ringing in. `render`
 * builds the shown name and a status line, then draws a top-left pill, the mic and output option
 * icons for a live call, an optional banner from `PhoneClient.banner()`, and during a live call a
 * top-right video window. `talkers` feeds both the group status text and the sound-bar indicator.
 * `window` leaves the choice of member to `Video.showing` and skips drawing when it returns null.
 */
package com.valderio.phone.client;

import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.client.skin.Skins;
import com.valderio.phone.client.ui.Glyphs;
import com.valderio.phone.client.ui.PhoneScreen;
import com.valderio.phone.client.ui.Ui;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.server.Calls;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/** The live call HUD: a top-left pill showing the call (name, group size and who's talking) and its
    options, a status banner under it, and the corner window with the other party's video. */
public final class Hud {

  public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
    Minecraft mc = Minecraft.m_91087_();
    PhoneClient.CallView call = PhoneClient.call;
    // Nothing while the GUI is hidden or the phone is open.
    if (mc.f_91066_.f_92062_ || mc.f_91080_ instanceof PhoneScreen) {
      return;
    }
    if (call.state() == Calls.State.IDLE || call.state() == Calls.State.INCOMING) {
      return;
    }
    PhoneSkin skin = Skins.current();
    long now = Util.m_137550_();

    String who = call.title() != null ? call.title() : skin.tr("isaacphone.call.group").getString();
    // A group call appends the member count plus one, so three members show as "Name (4)".
    String shown = call.group() ? who + " (" + (call.members().size() + 1) + ")" : (call.title() != null ? call.title() : PhoneClient.name(call.number(), call.label()));
    String clipped = Ui.clip(shown, 90);
    List<String> talkers = talkers(call);

    Component status = switch (call.state()) {
      case OUTGOING -> skin.tr("isaacphone.call.calling");
      // Only a live group call with someone talking lists their names; a one-to-one call, or a
      // silent group, shows the elapsed duration instead.
      case LIVE -> talkers.isEmpty() || !call.group()
        ? Component.m_237113_(Ui.duration(call.seconds()))
        : Component.m_237113_(Ui.clip(String.join(", ", talkers), 90));
      case RECORDING -> Component.m_237119_()
        .m_7220_(skin.tr("isaacphone.call.recording"))
        .m_7220_(Component.m_237113_(" " + Ui.duration(call.seconds())));
      default -> skin.tr(PhoneClient.endKey(call.end()));
    };

    // Top-left pill: name and status.
    int pad = 6;
    boolean speaking = !talkers.isEmpty();
    // The width is 26 for the left inset, then the name, 8 of spacing, the status, and 11 more for
    // the sound bars when someone is talking.
    int w = 26 + Ui.font().m_92895_(clipped) + 8 + Ui.font().m_92852_(status) + (speaking ? 11 : 0);
    int h = 16;
    int x0 = pad;
    int y0 = pad;
    skin.pill(g, x0, y0, x0 + w, y0 + h, call.state() == Calls.State.ENDED);
    Ui.text(g, clipped, x0 + 21, y0 + 4, skin.pillText());
    // The status starts 6 pixels after the name, which begins at x0 + 21.
    int statusX = x0 + 21 + Ui.font().m_92895_(clipped) + 6;
    Ui.text(g, status, statusX, y0 + 4,
      speaking && call.group() ? skin.speakingColor() : skin.pillDim());
    if (speaking) {
      skin.soundBars(g, statusX + Ui.font().m_92852_(status) + 4, y0 + 8, now, skin.speakingColor());
    }

    // Active options follow the pill: mute, room audio, speaker.
    int bx = x0 + w + 9;
    if (call.state() == Calls.State.LIVE) {
      if (call.mic() == Calls.MIC_MUTED) {
        skin.button(g, bx, y0 + 8, 7, PhoneSkin.Button.MUTED, false);
        bx += 17;
      } else if (call.mic() == Calls.MIC_ROOM) {
        skin.callOption(g, bx, y0 + 8, 7, Glyphs.ROOM, true, false);
        bx += 17;
      }
      if (call.out() == Calls.OUT_OFF) {
        skin.callOption(g, bx, y0 + 8, 7, Glyphs.SPEAKER_OFF, true, false);
      } else if (call.out() == Calls.OUT_LOUD) {
        skin.callOption(g, bx, y0 + 8, 7, Glyphs.SPEAKER, true, false);
      }
    }

    // Status banner under the pill.
    String banner = PhoneClient.banner();
    if (banner != null) {
      int bannerW = Ui.font().m_92895_(banner) + 16;
      skin.banner(g, x0, y0 + h + 4, x0 + bannerW, y0 + h + 18, Component.m_237113_(banner));
    }

    // The other party's video, top-right. A call without video leaves the screen untouched.
    if (call.state() == Calls.State.LIVE) {
      window(g, call, width, now);
    }
  }

  private static void window(GuiGraphics g, PhoneClient.CallView call, int width, long now) {
    CallPacket.Member m = Video.showing(call);
    if (m == null) return;
    boolean talking = call.talking(m.slot());
    // The window is a fifth of the screen width, clamped to 64–128; a 480-wide screen gives 96.
    int ww = Mth.m_14045_(width / 5, 64, 128);
    // The back camera gets a landscape 16:10 frame (96 wide → 60 tall), and otherwise a portrait
    // 3:4 frame (96 → 128).
    int wh = m.video() == Video.BACK ? ww * 10 / 16 : ww * 4 / 3;
    int wx = width - ww - 8;
    int wy = 8;
    // The border extends 1.5 pixels outside the tile and turns green while this member is talking.
    Ui.round(g, wx - 1.5f, wy - 1.5f, wx + ww + 1.5f, wy + wh + 1.5f, 8.5f,
      talking ? 0xFF30D158 : 0x99FFFFFF);
    Video.tile(g, m, wx, wy, wx + ww, wy + wh, 7, talking, now);
    // A translucent strip along the bottom 14 pixels keeps the white name readable over the video.
    g.m_280024_(wx + 1, wy + wh - 14, wx + ww - 1, wy + wh, 0, 0x99000000);
    Ui.text(g, Ui.clip(PhoneClient.name(m.number(), m.label()), ww - 10), wx + 5, wy + wh - 11, 0xFFFFFFFF);
  }

  /** Who is speaking right now, by name. */
  private static List<String> talkers(PhoneClient.CallView call) {
    List<String> out = new ArrayList<>();
    // Outside a live call the list is empty, which also turns off the sound bars and the
    // talker-name status.
    if (call.state() != Calls.State.LIVE) return out;
    for (CallPacket.Member m : call.members()) {
      if (!call.talking(m.slot())) continue;
      // A member with neither a number nor a label is shown under the translated "unknown" string.
      out.add(m.number().isEmpty() && m.label() == null
        ? Skins.current().tr("isaacphone.call.unknown").getString()
        : PhoneClient.name(m.number(), m.label()));
    }
    return out;
  }

  private Hud() {}
}
