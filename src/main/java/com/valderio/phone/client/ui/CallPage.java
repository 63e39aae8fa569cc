/*
 * Draws the in-call screen for the call held in PhoneClient.call, in either a voice layout or a
 * full-screen video layout. paint lays down the backdrop (a video frame with top and bottom
 * scrims, or the skin's call background), and render then draws the names, status, voice warning
 * and the buttons for the call's state. Each control registers its area and action with phone.hit,
 * and the actions send ActionPacket ops through PhoneClient.act, push another page, or flip this
 * page's own flags. Four fields carry state between frames: the open menu, the reaction tray, the
 * swapped picture-in-picture, and the time the call was first seen inactive, which tick uses to
 * leave the page.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.Video;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.CallPacket;
import com.valderio.phone.server.Calls;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * The page reads the call fresh on every paint, tick and render and never keeps it. Only the four
 * fields below persist between frames.
 */
public class CallPage extends Page {

    /**
     * Number of avatar columns per row in the voice group layout drawn by members.
     */
    private static final int GRID = 4;

    /**
     * MIC, OUT, MIC_KEYS and OUT_KEYS are indexed by the mode number the call reports, which is
     * clamped to 0..2 before use. Index 1 of MIC is the muted glyph, paired with the key "muted".
     */
    private static final Glyph[] MIC = { Glyphs.MIC, Glyphs.MIC_OFF, Glyphs.ROOM };
    private static final Glyph[] OUT = { Glyphs.PHONE, Glyphs.SPEAKER_OFF, Glyphs.SPEAKER };
    private static final String[] MIC_KEYS = { "phone", "muted", "room" };
    private static final String[] OUT_KEYS = { "ear", "off", "loud" };

    /**
     * Values of the menu field. NONE means no overlay, and the other two pick which list
     * menu(GuiGraphics, CallView) draws.
     */
    private static final int NONE = 0;
    private static final int MIC_MENU = 1;
    private static final int OUT_MENU = 2;

    /**
     * ARGB colour for the speaking outline on video tiles and for the sound bars beside the name.
     */
    private static final int TALKING = 0xFF30D158;

    /**
     * Clock time at which tick first saw the call inactive. Zero means the call is active, or that
     * the first inactive tick has not happened yet.
     */
    private long over;
    /**
     * tick resets menu and tray as soon as the call leaves LIVE, so neither overlay outlives the
     * live call.
     */
    private int menu;
    private boolean tray;
    /**
     * When true, the large video frame shows your own camera and the small frame shows the other
     * person. tick clears it once the call is no longer active.
     */
    private boolean swapped;

    public CallPage(PhoneScreen phone) {
        super(phone);
    }

    @Override
    protected boolean dark() {
        return true;
    }

    /**
     * Opens the mic menu (true) or the output menu (false) from outside the page. Outside a live
     * call the request is ignored, since tick would close the menu straight away anyway.
     */
    public void menu(boolean mic) {
        if (PhoneClient.call.state() == Calls.State.LIVE) {
            menu = mic ? MIC_MENU : OUT_MENU;
        }
    }

    @Override
    protected void paint(GuiGraphics g, int x0, int y0, int w0, int h0) {
        PhoneClient.CallView call = PhoneClient.call;
        // Milliseconds from the game clock. It is passed down to drive the animations.
        long now = Util.m_137550_();
        // A video call owns the whole screen - the only chrome is a scrim for
        // the buttons and the readouts.
        if (Video.layout(call) && (!call.group() || call.state() != Calls.State.LIVE)) {
            g.m_280509_(x0, y0, x0 + w0, y0 + h0, 0xFF08080A);
            CallPacket.Member other = Video.showing(call);
            boolean mine = Video.on();
            // Swapped with your camera on, the big frame shows your own picture.
            if (other != null && (!swapped || !mine)) {
                Video.tile(g, other, x0, y0, x0 + w0, y0 + h0, 0, call.talking(other.slot()), now);
            } else if (mine) {
                Video.self(g, x0, y0, x0 + w0, y0 + h0, 0, call.slot(), now);
            }
            // Top scrim is 48 pixels tall and fades from dark to clear downward. The bottom one is
            // 96 pixels tall and fades in toward the bottom edge, behind the controls.
            g.m_280024_(x0, y0, x0 + w0, y0 + 48, 0x99000000, 0);
            g.m_280024_(x0, y0 + h0 - 96, x0 + w0, y0 + h0, 0, 0xB3000000);
            return;
        }
        skin().callBackground(g, x0, y0, w0, h0, now);
    }

    @Override
    protected void tick() {
        PhoneClient.CallView call = PhoneClient.call;
        // Leaving LIVE closes any menu or tray, because their actions only mean something during a
        // live call.
        if (call.state() != Calls.State.LIVE) {
            menu = NONE;
            tray = false;
        }
        if (call.active()) {
            over = 0;
            return;
        }
        swapped = false;
        long now = Util.m_137550_();
        // The ended screen stays up longer when it offers voicemail, so the voicemail button can
        // be reached. For example, with no voicemail, over set at time t means the page goes back
        // on the first tick after t+1500.
        long keep = call.offersVoicemail() ? 8000 : 1500;
        if (over == 0) {
            over = now;
        } else if (now - over > keep && phone.page() == this) {
            phone.back();
        }
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        PhoneClient.CallView call = PhoneClient.call;
        long now = Util.m_137550_();
        // The video layout draws everything itself and returns early. The banner and menu are
        // still drawn last, so they sit above the frames.
        if (Video.layout(call)) {
            video(g, call, now);
            banner(g, call);
            if (menu != NONE) menu(g, call);
            return;
        }
        PhoneSkin skin = skin();
        Calls.State state = call.state();
        int cx = x + w / 2;
        // A group whose call is recording or ended is drawn as a single person, so the voicemail
        // and end screens keep the normal layout.
        boolean group = call.group() && state != Calls.State.RECORDING && state != Calls.State.ENDED;

        // Both layout helpers draw the top of the screen and return the y at which the status line
        // goes.
        int info = group ? members(g, call, now) : person(g, call, state, now);

        Ui.center(g, status(call), cx, info, state == Calls.State.ENDED ? skin.callBad() : skin.callDim());

        Component warning = warning(call);
        if (warning != null) {
            // The warning wraps to w - 16. At most one line is drawn in a group, where avatars
            // take the room, and two lines otherwise, spaced by the warning's line pitch.
            List<FormattedCharSequence> lines = font.m_92923_(warning, w - 16);
            int pitch = Ui.line(warning);
            for (int i = 0; i < Math.min(lines.size(), group ? 1 : 2); i++) {
                FormattedCharSequence line = lines.get(i);
                g.m_280649_(font, line, cx - font.m_92724_(line) / 2, info + 12 + i * pitch, skin.warning(), false);
            }
        } else if (!group && state == Calls.State.LIVE && !call.members().isEmpty()
            && near(call.members().get(0).slot())) {
            Component tag = tr("isaacphone.call.near");
            int tw = Math.min(w - 12, font.m_92852_(tag) + 18);
            Ui.round(g, cx - tw / 2F, info + 11, cx + tw / 2F, info + 23, 6, 0x26FFFFFF);
            Glyphs.GROUP.center(g, cx - tw / 2F + 8, info + 17, 7, skin.callText());
            Ui.text(g, Ui.clip(tag.getString(), tw - 18), cx - tw / 2 + 14, info + 13, skin.callText());
        }

        // The button row baseline sits 34 pixels above the bottom. Incoming and recording use
        // pairs placed 28 pixels either side of the centre.
        int by = y + h - 34;
        switch (state) {
            case INCOMING:
                answer(g, by, now);
                break;
            case OUTGOING:
            case LIVE:
                controls(g, call, state, now);
                break;
            case RECORDING:
                button(g, cx - 28, by, 15, PhoneSkin.Button.CANCEL, "isaacphone.call.cancel",
                    () -> PhoneClient.act(ActionPacket.Op.VM_CANCEL));
                button(g, cx + 28, by, 15, PhoneSkin.Button.SEND, "isaacphone.call.send",
                    () -> PhoneClient.act(ActionPacket.Op.VM_SEND));
                break;
            default:
                if (call.offersVoicemail()) {
                    // The number is read into a local so the click sends the number shown when the
                    // button was drawn.
                    String number = call.number();
                    button(g, cx, y + h - 40, 15, PhoneSkin.Button.VOICEMAIL, "isaacphone.call.voicemail", w - 16,
                        () -> PhoneClient.act(ActionPacket.Op.VM_START, number));
                }
                break;
        }
        banner(g, call);
        if (menu != NONE) menu(g, call);
    }

    private void answer(GuiGraphics g, int by, long now) {
        int cx = x + w / 2;
        button(g, cx - 28, by, 15, PhoneSkin.Button.DECLINE, "isaacphone.call.decline",
            () -> PhoneClient.act(ActionPacket.Op.DECLINE));
        // The accept button bobs up by as much as 2 pixels. The sine's absolute value gives a
        // bounce whose half-period is about 817 ms (260 times pi).
        float bob = (float) Math.abs(Math.sin(now / 260.0)) * -2;
        button(g, cx + 28, by + bob, 15, PhoneSkin.Button.ACCEPT, "isaacphone.call.accept",
            () -> {
                // Video.answered is told about the call before the ANSWER op is sent.
                Video.answered(PhoneClient.call);
                PhoneClient.act(ActionPacket.Op.ANSWER);
            });
    }

    /**
     * The live banner notice, or else the tag naming who this call is placed as.
     */
    private void banner(GuiGraphics g, PhoneClient.CallView call) {
        PhoneSkin skin = skin();
        int cx = x + w / 2;
        Calls.State state = call.state();
        // The live banner takes the place of the "as" tag. Outside LIVE only the tag can show, and
        // never on the ended screen or for official calls.
        String banner = state == Calls.State.LIVE ? PhoneClient.banner() : null;
        if (banner != null) {
            String text = Ui.clip(banner, w - 24);
            // The pill is the clipped text's width plus 8 pixels of padding on each side, centred
            // at the top of the page.
            int bw = font.m_92895_(text) + 16;
            skin.banner(g, cx - bw / 2, y + 2, cx + bw / 2, y + 15, Component.m_237113_(text));
        } else if (call.via() != null && !call.official() && state != Calls.State.ENDED) {
            Component tag = tr("isaacphone.call.as", call.via());
            int tw = Math.min(w - 12, font.m_92852_(tag) + 18);
            Ui.round(g, cx - tw / 2F, y + 2, cx + tw / 2F, y + 14, 6, 0x40E8384F);
            Glyphs.SIREN.center(g, cx - tw / 2F + 8, y + 8, 7, 0xFFFF7A7D);
            Ui.text(g, Ui.clip(tag.getString(), tw - 18), cx - tw / 2 + 14, y + 4, skin.callText());
        }
    }

    // Video

    /** The full-screen video layout: the frames, then the controls for the call's state. */
    private void video(GuiGraphics g, PhoneClient.CallView call, long now) {
        Calls.State state = call.state();
        // Only a live group call uses the grid. Ringing, outgoing and one-to-one video calls use
        // the single layout.
        if (call.group() && state == Calls.State.LIVE) {
            grid(g, call, now);
        } else {
            single(g, call, state, now);
        }
        switch (state) {
            case INCOMING:
                answer(g, y + h - 34, now);
                break;
            case OUTGOING:
            case LIVE:
                videoControls(g, call, state, now);
                break;
            default:
                break;
        }
        // The tray is drawn after the controls, so it lies over them.
        if (tray) tray(g);
    }

    /** One person (or none), with the names, and your own picture small until tapped. */
    private void single(GuiGraphics g, PhoneClient.CallView call, Calls.State state, long now) {
        PhoneSkin skin = skin();
        int cx = x + w / 2;
        // An explicit call title wins. Otherwise the name comes from the number and label.
        String name = call.title() != null ? call.title() : PhoneClient.name(call.number(), call.label());
        Component title = Ui.bold(Ui.clip(name, w - 20));
        Component status = state == Calls.State.INCOMING
            ? tr("isaacphone.call.video_incoming")
            : state == Calls.State.OUTGOING ? tr("isaacphone.call.video_calling") : status(call);
        int top = y + 4;
        CallPacket.Member other = Video.showing(call);
        boolean mine = Video.on();
        // With no picture to show, the first member's avatar is drawn above the name and the text
        // is pushed down 38 pixels to make room.
        if (other == null && !call.members().isEmpty()) {
            CallPacket.Member m = call.members().get(0);
            // Their face; a member without a number gets an empty name.
            skin.avatar(g, m.id(), m.number().isEmpty() ? "" : name, cx - 16, top + 2, 32, 0xFF08080A);
            if (call.talking(m.slot())) skin.speaking(g, cx, top + 18, 16, now);
            top += 38;
        }
        fit(g, title, cx, top, w - 16, 0xFFFFFFFF, true);
        fit(g, status, cx, top + 11, w - 16, 0xCCFFFFFF, true);
        // The speaking mark follows the name, so the two never overlap.
        if (other != null && call.talking(other.slot())) {
            // The bars start 4 pixels right of the centred title's right edge, which is half its
            // width from the centre.
            skin.soundBars(g, cx + font.m_92852_(title) / 2F + 4, top + 4, now, TALKING);
        }
        // A hidden picture gets an invitation to save the number, where the
        // picture would be.
        if (state == Calls.State.LIVE && other != null && (!swapped || !mine) && hidden(other)) {
            save(g, other.number(), cx, top + 24);
        }
        if (other != null && mine) {
            // The picture-in-picture is 30% of the width and 1.34 times as tall. At w = 140 that
            // is 42 by 56, inset 6 pixels from the right, with its bottom 104 pixels above the
            // page bottom.
            int pw = Math.round(w * 0.30F), ph = Math.round(pw * 1.34F);
            int px = x + w - pw - 6, py = y + h - 104 - ph;
            // Tapping the small frame flips swapped. Its border brightens while hovered.
            boolean hot = phone.hit(px, py, px + pw, py + ph, () -> swapped = !swapped);
            Ui.round(g, px - 1, py - 1, px + pw + 1, py + ph + 1, 7, hot ? 0xCCFFFFFF : 0x66FFFFFF);
            if (swapped) Video.tile(g, other, px, py, px + pw, py + ph, 6, call.talking(other.slot()), now);
            else Video.self(g, px, py, px + pw, py + ph, 6, call.slot(), now);
        }
    }

    /**
     * A picture from a raw number with no known identity, and not a known
     * service, is hidden until the number is saved.
     */
    private static boolean hidden(CallPacket.Member m) {
        // Only a member with video mode 1, no known id, a non-empty number and no service name
        // counts as hidden. Any other mode, or a known identity, shows the picture.
        return m.video() == 1 && m.id() == null && !m.number().isEmpty()
            && PhoneClient.serviceName(m.number()) == null;
    }

    /** The way to watch a picture: save the number they called from. */
    private void save(GuiGraphics g, String number, int cx, int top) {
        Component tag = tr("isaacphone.call.save_to_see");
        int tw = Math.min(w - 12, font.m_92852_(tag) + 18);
        // The action opens an EditContactPage prefilled with the caller's number, with an empty
        // second field.
        boolean hot = phone.hit(cx - tw / 2, top, cx + tw / 2, top + 12,
            () -> phone.push(new EditContactPage(phone, number, "", true)));
        Ui.round(g, cx - tw / 2F, top, cx + tw / 2F, top + 12, 6, hot ? 0x59FFFFFF : 0x33FFFFFF);
        Glyphs.PLUS.center(g, cx - tw / 2F + 8, top + 6, 6, 0xFFFFFFFF);
        Ui.text(g, Ui.clip(tag.getString(), tw - 18), cx - tw / 2 + 14, top + 2, 0xFFFFFFFF);
    }

    /** Many people, and your own, in a grid of up to six frames. */
    private void grid(GuiGraphics g, PhoneClient.CallView call, long now) {
        PhoneSkin skin = skin();
        List<CallPacket.Member> list = new ArrayList<>(call.members());
        // The count in brackets adds one for you, because members lists only the others.
        String heading = call.title() != null ? call.title() : tr("isaacphone.call.group").getString();
        String counted = " (" + (list.size() + 1) + ")";
        Ui.center(g, Ui.bold(Ui.clip(heading, w - 16 - font.m_92895_(counted)) + counted), x + w / 2, y + 3, skin.callText());
        Ui.center(g, status(call), x + w / 2, y + 13, skin.callDim());

        // Frame 0 is always you, so at most five members get frames. There is one column for a
        // lone frame and two otherwise. For example, 3 members gives count 4, 2 columns and 2
        // rows.
        int count = Math.min(list.size() + 1, 6);
        int cols = count <= 1 ? 1 : 2;
        int rows = (count + cols - 1) / cols;
        // Frames fill the band from 25 pixels below the top to 76 pixels above the bottom, which
        // is kept for the controls.
        int top = y + 25, bottom = y + h - 76, gap = 4;
        // Each tile's width is the inner width, less 6-pixel margins and gaps, split across the
        // columns. At w = 140 with 2 columns that is (140 - 12 - 4) / 2 = 62.
        float tw = (w - 12 - gap * (cols - 1)) / (float) cols;
        // Height is capped at 1.3 times the width so a few frames don't stretch tall. start, just
        // below, centres whatever height is left over.
        float th = Math.min((bottom - top - gap * (rows - 1)) / (float) rows, tw * 1.30F);
        // used is the true height of the grid. With h = 250 and 2 rows, th = min(72.5, 80.6) =
        // 72.5 and used = 149, which fills the band, so start equals top.
        float used = rows * th + (rows - 1) * gap;
        float start = top + (bottom - top - used) / 2;
        for (int i = 0; i < count; i++) {
            float tx = x + 6 + (i % cols) * (tw + gap);
            float ty = start + (i / cols) * (th + gap);
            // Index 0 is drawn as your own frame (a null member). Every later index i shows member
            // i - 1.
            if (i == 0) {
                tile(g, null, tx, ty, tx + tw, ty + th, call.talking(call.slot()), now);
            } else {
                CallPacket.Member m = list.get(i - 1);
                tile(g, m, tx, ty, tx + tw, ty + th, call.talking(m.slot()), now);
            }
        }
    }

    /** One person's frame, or your own if {@code m} is null. */
    private void tile(GuiGraphics g, @Nullable CallPacket.Member m, float x0, float y0, float x1, float y1,
                      boolean talking, long now) {
        PhoneSkin skin = skin();
        boolean me = m == null;
        String name = me ? tr("isaacphone.call.you").getString() : PhoneClient.name(m.number(), m.label());
        // A member's frame is live when their video mode is non-zero and they are not still
        // ringing. Your own frame follows your camera.
        boolean live = me ? Video.on() : m.video() != 0 && !m.ringing();

        if (live) {
            if (me) Video.self(g, x0, y0, x1, y1, 7, PhoneClient.call.slot(), now);
            else Video.tile(g, m, x0, y0, x1, y1, 7, talking, now);
        } else {
            Ui.round(g, x0, y0, x1, y1, 7, 0xFF1C1D24);
            float size = Math.min(x1 - x0, y1 - y0) * 0.42F;
            float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2 - 4;
            // Your own frame shows the local player's face.
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // If the local player is missing, your frame gets a null id.
            UUID id = me ? player == null ? null : player.m_20148_() : m.id();
            // A member without a number gets an empty name.
            String shown = !me && m.number().isEmpty() ? "" : name;
            skin.avatar(g, id, shown, Math.round(cx - size / 2), Math.round(cy - size / 2), Math.round(size), 0xFF1C1D24);
            if (!me && m.ringing()) {
                // The ring expands 5 pixels and fades from 0.6 opacity to nothing over each 1400
                // ms cycle, then restarts.
                float phase = (now % 1400) / 1400F;
                float r = size / 2 + 2 + phase * 5;
                Ui.ring(g, cx, cy, r + 1, r, Ui.alpha(0xFFFFFFFF, (1 - phase) * 0.6F));
            }
        }

        if (talking) {
            Ui.outline(g, x0, y0, x1, y1, 7, 1.5F, TALKING);
        }
        // A 14-pixel gradient at the foot of the tile keeps the white name readable over any
        // picture.
        g.m_280024_(Math.round(x0), Math.round(y1 - 14), Math.round(x1), Math.round(y1), 0, 0x99000000);
        Ui.text(g, Ui.clip(name, Math.round(x1 - x0) - 10), Math.round(x0) + 5, Math.round(y1) - 11, 0xFFFFFFFF);

        // The near mark, in the frame's corner.
        if (!me && near(m.slot())) {
            Ui.circle(g, x1 - 8, y0 + 8, 5, 0xE6343440);
            Glyphs.GROUP.center(g, x1 - 8, y0 + 8, 6, 0xFFFFFFFF);
        }
    }

    private void videoControls(GuiGraphics g, PhoneClient.CallView call, Calls.State state, long now) {
        PhoneSkin skin = skin();
        boolean live = state == Calls.State.LIVE;
        int cx = x + w / 2, row = y + h - 58;
        boolean mine = Video.on();
        // Mic and output modes are clamped to 0..2 so they index the glyph and key arrays safely.
        int mic = Math.max(0, Math.min(2, call.mic()));
        int out = Math.max(0, Math.min(2, call.out()));
        // Live calls add output and reactions to camera, flip and mic. The spacing is at most 34
        // and shrinks to fit, so at w = 140 and count 5 it is (140 - 16) / 5 = 24.8.
        int count = live ? 5 : 3;
        float gap = Math.min(34F, (w - 16) / (float) count);
        float left = cx - gap * (count - 1) / 2;

        // The ring sits as it does on a voice call, just small enough to stay off
        // the face - drawn before it, it frames the button's top.
        if (live && mic != MIC_MENU && call.talking(call.slot())) {
            skin.speaking(g, left + gap * 2, row, 11, now);
        }

        videoOption(g, left, row, mine ? Glyphs.VIDEO : Glyphs.VIDEO_OFF, !mine,
            "isaacphone.call.camera", gap, Video::toggle);
        videoOption(g, left + gap, row, Glyphs.FLIP, false, "isaacphone.call.flip", gap, Video::flip);
        videoOption(g, left + gap * 2, row, MIC[mic], mic == MIC_MENU, "isaacphone.call.mic." + MIC_KEYS[mic], gap,
            () -> PhoneClient.act(ActionPacket.Op.MIC, String.valueOf(call.mic() == MIC_MENU ? 0 : 1)));
        if (live) {
            videoOption(g, left + gap * 3, row, OUT[out], out != 0, "isaacphone.call.out." + OUT_KEYS[out], gap,
                () -> menu = OUT_MENU);
            videoOption(g, left + gap * 4, row, Glyphs.SMILE, tray, "isaacphone.call.react", gap, () -> tray = !tray);
        }
        // The end button sits 22 pixels above the bottom, under the row of options.
        button(g, cx, y + h - 22, 13, PhoneSkin.Button.END, null, () -> PhoneClient.act(ActionPacket.Op.HANG_UP));
    }

    /** A bare control with its word floating above - a title would stand there for the whole call. */
    private void videoOption(GuiGraphics g, float cx, float cy, Glyph glyph, boolean lit, String key, float room,
                             Runnable run) {
        // The touch area is 22 square around the centre. The label appears only while hovered
        // (the if (!hot) return; below).
        boolean hot = phone.hit(Math.round(cx - 11), Math.round(cy - 11), Math.round(cx + 11), Math.round(cy + 11), run);
        skin().videoButton(g, cx, cy, 11, glyph, lit, hot);
        if (!hot) return;
        Component label = tr(key);
        int lw = Math.min(w - 8, font.m_92852_(label) + 10);
        // The label pill is clamped to stay 4 pixels inside both page edges, so buttons at the
        // ends still show their whole label.
        float lx = Math.max(x + 4, Math.min(x + w - 4 - lw, cx - lw / 2F));
        Ui.round(g, lx, cy - 27, lx + lw, cy - 15, 6, 0xD9151519);
        fit(g, label, lx + lw / 2F, cy - 25, lw - 6, 0xFFFFFFFF, false);
    }

    /** The {@link Video#REACTIONS reactions} to throw. */
    private void tray(GuiGraphics g) {
        PhoneSkin skin = skin();
        int count = Video.REACTIONS.length;
        // Each cell is at most 24 pixels wide and shrinks so that all the reactions fit within w -
        // 20, plus 4 pixels of padding at each side of the bar.
        float cell = Math.min(24F, (w - 20) / (float) count);
        float tw = cell * count + 8;
        float x0 = x + (w - tw) / 2;
        int y0 = y + h - 100;
        // The area above the control band, everything higher than 74 pixels from the bottom,
        // closes the tray when tapped.
        phone.hit(x, y, x + w, y + h - 74, () -> tray = false);
        skin.videoBar(g, Math.round(x0), y0, Math.round(x0 + tw), y0 + 22);
        for (int i = 0; i < count; i++) {
            // kind copies i because a lambda can only capture an effectively final local, and the
            // loop variable is not.
            int kind = i;
            float cx = x0 + 4 + cell * (i + 0.5F);
            boolean hot = phone.hit(Math.round(cx - cell / 2), y0, Math.round(cx + cell / 2), y0 + 22,
                () -> Video.react(kind));
            if (hot) Ui.circle(g, cx, y0 + 11, 9, 0x33FFFFFF);
            Video.REACTIONS[i].center(g, cx, y0 + 11, hot ? 13 : 11, Video.REACTION_COLORS[i]);
        }
    }

    private int person(GuiGraphics g, PhoneClient.CallView call, Calls.State state, long now) {
        PhoneSkin skin = skin();
        int cx = x + w / 2;
        int ay = y + 16;
        String name = call.title() != null ? call.title() : PhoneClient.name(call.number(), call.label());
        // The avatar's backdrop is sampled from the call background at its centre.
        skin.threadAvatar(g, call.number(), call.id(),
            call.number().isEmpty() && call.label() == null ? "" : name, cx - 20, ay, 40,
            skin.callBackgroundAt(y - 13, h + 23, ay + 20));

        // The halo animates only while the call is ringing in or out.
        skin.halo(g, cx, ay + 20, 20, state == Calls.State.INCOMING || state == Calls.State.OUTGOING, now);
        if (!call.members().isEmpty() && call.talking(call.members().get(0).slot())) {
            skin.speaking(g, cx, ay + 20, 20, now);
        }

        // Recording pulses in the skin's negative colour.
        if (state == Calls.State.RECORDING) {
            // The dot's alpha swings between 0.2 and 1.0 around 0.6, with a period of about 1.9
            // seconds (600 times pi ms).
            float pulse = (float) (0.6 + 0.4 * Math.sin(now / 300.0));
            Ui.circle(g, cx + 15, ay + 5, 4.5F, Ui.alpha(skin.negative(), pulse));
        }

        // Size 2 only where it fits.
        Component title = Component.m_237113_(Ui.clip(name, w - 12));
        // The name is drawn at double scale only if twice its width fits in w - 12. Otherwise it
        // is drawn bold at normal size, a little lower.
        if (font.m_92852_(title) * 2 <= w - 12) {
            Ui.big(g, title, cx, ay + 46, skin.callText(), 2);
        } else {
            Ui.center(g, Ui.bold(Ui.clip(name, w - 16)), cx, ay + 49, skin.callText());
        }
        // The status line goes 65 pixels below the avatar's top, under the name.
        return ay + 65;
    }

    private int members(GuiGraphics g, PhoneClient.CallView call, long now) {
        PhoneSkin skin = skin();
        List<CallPacket.Member> list = call.members();
        // At most 8 members are drawn, in rows of GRID. For example, 6 members make row 0 with 4
        // avatars and row 1 with 2.
        int count = Math.min(list.size(), 8);
        float cell = (w - 12) / (float) GRID;
        int rows = (count + GRID - 1) / GRID;
        for (int i = 0; i < count; i++) {
            CallPacket.Member m = list.get(i);
            int row = i / GRID, in = Math.min(GRID, count - row * GRID);
            // Each row is centred on its own count. In a row of 2, the first avatar sits half a
            // cell left of the centre and the second half a cell right.
            float mx = x + w / 2F + ((i % GRID) - (in - 1) / 2F) * cell;
            int my = y + 18 + row * 38;
            String name = PhoneClient.name(m.number(), m.label());
            boolean talking = call.talking(m.slot());

            skin.avatar(g, m.id(), m.number().isEmpty() ? "" : name, Math.round(mx - 11), my, 22, skin.callBackgroundAt(y - 13, h + 23, my + 11));
            if (talking) skin.speaking(g, mx, my + 11, 11, now);
            if (near(m.slot())) {
                Ui.circle(g, mx + 8, my + 19, 4.5F, 0xE6343440);
                Glyphs.GROUP.center(g, mx + 8, my + 19, 5, skin.callText());
            }
            if (m.ringing()) {
                float phase = (now % 1400) / 1400F;
                Ui.ring(g, mx, my + 11, 13 + phase * 5, 12 + phase * 5, Ui.alpha(0xFFFFFFFF, (1 - phase) * 0.6F));
            }

            // A speaking member's name takes the speaking colour, and a still-ringing member's is
            // dimmed.
            int ink = talking ? skin.speakingColor() : m.ringing() ? skin.callDim() : skin.callText();
            fit(g, Component.m_237113_(name), mx, my + 25, Math.round(cell) - 2, ink, false);
        }

        // The heading sits 2 pixels below the last avatar row, and the status follows 12 pixels
        // under it. The count again includes you.
        int top = y + 18 + rows * 38 + 2;
        String heading = call.title() != null ? call.title() : tr("isaacphone.call.group").getString();
        String counted = " (" + (list.size() + 1) + ")";
        Ui.center(g, Ui.bold(Ui.clip(heading, w - 16 - font.m_92895_(counted)) + counted), x + w / 2, top, skin.callText());
        return top + 12;
    }

    /** Whether the member in this slot is flagged near, on a live call. */
    private static boolean near(int slot) {
        // Each member slot is one bit of the PhoneClient.near mask. Negative slots are rejected
        // before the shift, and outside a live call nothing is near.
        return slot >= 0 && PhoneClient.call.state() == Calls.State.LIVE && (PhoneClient.near & (1 << slot)) != 0;
    }

    private void controls(GuiGraphics g, PhoneClient.CallView call, Calls.State state, long now) {
        PhoneSkin skin = skin();
        int cx = x + w / 2;
        int row = y + h - 70;
        boolean live = state == Calls.State.LIVE;

        // Adding a person is only offered on a live call that is neither a
        // service call nor placed via another line.
        boolean add = live && call.service() == null && call.via() == null;
        boolean camera = PhoneClient.video;
        // Mic and output are always present. Camera is added when video is available, and the add
        // button when add is true. At w = 140 with all four, the gap is min(44, 132 / 4) = 33 and
        // room is 35.
        int count = 2 + (camera ? 1 : 0) + (add ? 1 : 0);
        // Spacing is at most 44. Captions get gap + 2 of room (room, computed below).
        float gap = Math.min(44F, (float) (w - 8) / count);
        float left = cx - gap * (count - 1) / 2;
        // Under the button itself, not under the column - so no label can ever
        // run into the next one, whatever the width.
        int room = Math.round(gap + 2);

        int mic = Math.max(0, Math.min(2, call.mic()));
        int out = Math.max(0, Math.min(2, call.out()));

        int at = 0;
        // Drawn before the button, so it sits as a ring around its top edge and
        // underneath the glyph.
        if (live && mic != MIC_MENU && call.talking(call.slot())) {
            // The speaking ring sits on the first slot, which is the mic button's position.
            skin.speaking(g, left, row, 12, now);
        }
        // at counts up as each button is placed, so camera and add shift into whichever slots are
        // left. The menus only open during a live call.
        option(g, left + gap * at++, row, MIC[mic], mic != 0, "isaacphone.call.mic." + MIC_KEYS[mic], room, () -> menu = live ? MIC_MENU : NONE);
        option(g, left + gap * at++, row, OUT[out], out != 0, "isaacphone.call.out." + OUT_KEYS[out], room, () -> menu = live ? OUT_MENU : NONE);
        if (camera) {
            // The video option turns on the front camera through Video.set instead of opening a
            // menu.
            option(g, left + gap * at++, row, Glyphs.VIDEO, false, "isaacphone.call.video", room, () -> Video.set(Video.FRONT));
        }
        if (add) {
            button(g, left + gap * at, row, 12, PhoneSkin.Button.ADD, "isaacphone.call.add", room,
                () -> phone.push(new AddCallPage(phone)));
        }
        // The end button is 14 pixels in radius, the largest on the page, and centred 24 pixels
        // above the bottom.
        button(g, cx, y + h - 24, 14, PhoneSkin.Button.END, null, () -> PhoneClient.act(ActionPacket.Op.HANG_UP));
    }

    /** The little buttons stay little - the label goes under them, in {@code room}. */
    private void option(GuiGraphics g, float cx, float cy, Glyph glyph, boolean lit, String key, int room, Runnable run) {
        // The hit square is 24 pixels across, matching the drawn radius of 12. The label colour
        // follows the hover state.
        boolean hot = phone.hit(Math.round(cx - 12), Math.round(cy - 12), Math.round(cx + 12), Math.round(cy + 12), run);
        skin().callOption(g, cx, cy, 12, glyph, lit, hot);
        fit(g, tr(key), cx, cy + 16, room, skin().buttonLabel(hot), false);
    }

    /**
     * The mic and output menus: a list of the three modes, each with a hint,
     * rather than a button that cycles through them.
     */
    private void menu(GuiGraphics g, PhoneClient.CallView call) {
        PhoneSkin skin = skin();
        boolean mic = menu == MIC_MENU;
        // current is the raw mode from the call, not clamped, so the highlight shows only when it
        // matches one of rows 0 to 2.
        int current = mic ? call.mic() : call.out();
        Glyph[] glyphs = mic ? MIC : OUT;
        String[] keys = mic ? MIC_KEYS : OUT_KEYS;
        String base = mic ? "isaacphone.call.mic." : "isaacphone.call.out.";

        // Pinned above the buttons it describes, not the centre of the screen.
        int rowH = 24, x0 = x + 4, x1 = x + w - 4;
        // The panel ends 86 pixels above the bottom. It is three 24-pixel rows plus a 16-pixel
        // header, so y0 = y1 - 88.
        int y1 = y + h - 86, y0 = y1 - rowH * 3 - 16;
        // A tap anywhere on the page closes the menu, and a tap on a row also sends its mode.
        phone.hit(x, y, x + w, y + h, () -> menu = NONE);
        skin.menu(g, x0, y0, x1, y1);
        Ui.text(g, Ui.clip(tr(mic ? "isaacphone.call.mic" : "isaacphone.call.out").getString(), x1 - x0 - 12), x0 + 7, y0 + 5, skin.dim());
        for (int i = 0; i < 3; i++) {
            int mode = i;
            int ry = y0 + 14 + i * rowH;
            boolean hot = phone.hit(x0 + 2, ry, x1 - 2, ry + rowH, () -> {
                PhoneClient.act(mic ? ActionPacket.Op.MIC : ActionPacket.Op.OUTPUT, String.valueOf(mode));
                menu = NONE;
            });
            boolean on = i == current;
            // The current row gets the accent tint, and a hovered row that is not current gets a
            // faint wash.
            if (on || hot) Ui.round(g, x0 + 2, ry, x1 - 2, ry + rowH, 6, on ? Ui.alpha(skin.accent(), 0.22F) : 0x17FFFFFF);
            glyphs[i].center(g, x0 + 11, ry + rowH / 2F, 9, on ? skin.accentHot() : skin.accent());
            int room = x1 - x0 - 24;
            Ui.text(g, Ui.clip(tr(base + keys[i]).getString(), room), x0 + 20, ry + 4, on ? skin.accentHot() : skin.text());
            Ui.text(g, Ui.clip(tr(base + keys[i] + ".hint").getString(), room), x0 + 20, ry + 13, on ? skin.dim() : skin.faint());
        }
    }

    private Component status(PhoneClient.CallView call) {
        return switch (call.state()) {
            // For an incoming call, a service line wins over official, official wins over a group
            // invite, and otherwise the plain incoming text is used.
            case INCOMING -> call.service() != null ? tr("isaacphone.call.line", call.service())
                : call.official() ? tr("isaacphone.call.official")
                : call.group() ? tr("isaacphone.call.group_invite") : tr("isaacphone.call.incoming");
            case OUTGOING -> tr("isaacphone.call.calling");
            case LIVE -> Component.m_237113_(Ui.duration(call.seconds()));
            case RECORDING -> Component.m_237119_().m_7220_(tr("isaacphone.call.recording")).m_130946_(" " + Ui.duration(call.seconds()));
            // Ended and any other state show the text for the call's end reason.
            default -> tr(PhoneClient.endKey(call.end()));
        };
    }

    /**
     * The voice problem worth telling, if any, while the call is ringing or live.
     */
    private Component warning(PhoneClient.CallView call) {
        Calls.State state = call.state();
        // Nothing is shown on the recording or ended screens.
        if (state != Calls.State.LIVE && state != Calls.State.OUTGOING && state != Calls.State.INCOMING) return null;
        // The checks run from the widest to the narrowest cause: no voice server, then your own
        // voice, then the other side's. The last only applies once the call is live.
        if (!PhoneClient.voice) return tr("isaacphone.call.no_voice_server");
        if (!call.myVoice()) return tr("isaacphone.call.no_voice_self");
        if (!call.peerVoice() && state == Calls.State.LIVE) return tr("isaacphone.call.no_voice_peer");
        return null;
    }

    private void button(GuiGraphics g, float cx, float cy, int r, PhoneSkin.Button kind, @Nullable String key, Runnable run) {
        // The default caption room is a third of the width, capped at 50. At w = 140 that is
        // round(46.67) = 47.
        button(g, cx, cy, r, kind, key, Math.round(Math.min(50F, w / 3F)), run);
    }

    /** {@code room} bounds the caption, which must never overrun the next button. */
    private void button(GuiGraphics g, float cx, float cy, int r, PhoneSkin.Button kind, @Nullable String key, int room, Runnable run) {
        // The hit square matches the button's radius. A null key draws no caption, as on the end
        // buttons.
        boolean hot = phone.hit(Math.round(cx - r), Math.round(cy - r), Math.round(cx + r), Math.round(cy + r), run);
        skin().button(g, cx, cy, r, kind, hot);
        if (key != null) fit(g, tr(key), cx, cy + r + 4, room, skin().buttonLabel(hot), false);
    }
}
