/*
 * Draws and drives one conversation: a header with back, contact and call targets, a scrolling
 * list of message bubbles, and a composer with attach and live-location menus. layout() turns
 * PhoneClient.lines into cached Items holding vertical offsets and bubble sizes, rebuilding only
 * when the line count, page width or linesVersion changes. messages() then places those Items from
 * a scroll origin and hands each visible one to bubble(), which picks a drawer by message kind.
 * Tap targets are registered through phone.hit while drawing each frame, so their callbacks change
 * fields (armed, picking, menu, liveMenu) that the next frame reads back. The reaction tray is
 * drawn after the whole list, from geometry that bubble() records for the picked message.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.Numbers;
import com.valderio.phone.client.Camera;
import com.valderio.phone.client.ChatPhotos;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.Pictures;
import com.valderio.phone.client.Video;
import com.valderio.phone.client.Waypoint;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.ChatPacket;
import com.valderio.phone.server.Live;
import com.valderio.phone.server.Messaging;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** A conversation with one person or one group. */
public class ChatPage extends Page {
    /**
     * Fifteen minutes in milliseconds (900000); a gap longer than this between two consecutive
     * lines puts a timestamp row before the later one.
     */
    private static final long GAP = 15 * 60 * 1000L;

    /**
     * Thread key as passed in; a key starting with "g" marks a group chat.
     */
    private final String thread;
    private final boolean group;
    private EditBox input;
    private String draft = "";
    /**
     * Drawn scroll distance back from the newest message, eased toward target each frame; 0 keeps
     * the newest message at the bottom.
     */
    private float scroll;
    /**
     * Wanted scroll distance, changed by the wheel, by sending and by layout(), and clamped to the
     * scrollable range in messages().
     */
    private float target;

    /**
     * Cached layout of PhoneClient.lines, one Item per line, in the same order.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Line count at the last layout; -1 forces the next layout() to rebuild.
     */
    private int laidCount = -1;
    private int laidWidth = -1;
    private int laidVersion = -1;
    /**
     * Total laid-out height of all items, including a 6 px bottom margin.
     */
    private int content;
    /** Whether the attach menu is open over the composer. */
    private boolean menu;
    /** Whether the menu is showing the live duration choices. */
    private boolean liveMenu;
    /** A report awaiting its second tap, so a stray tap cannot send one. */
    private int armed = -1;

    /** The bubble whose reaction picker is open, by message id, or -1. */
    private int picking = -1;
    /** Where the open reaction options sit, drawn afterwards on top. */
    private boolean trayShown;
    /**
     * Bounds of the picked bubble, including its reaction pill, that tray() places itself against.
     */
    private boolean trayMine;
    private int trayLeft;
    private int trayRight;
    private int trayTop;
    private int trayBottom;
    /** The emoji already on the message the tray was opened for, or -1. */
    private int trayReacted = -1;

    /**
     * Offsets are relative to the list origin; label and stamp are -1 when that row is absent,
     * parts holds wrapped text rows, pitch is the row height and tail the extra space left for the
     * reaction pill.
     */
    private record Item(ChatPacket.Line line, int top, int bw, int bh, int label, int stamp,
            List<FormattedCharSequence> parts, int pitch, int tail) {}

    /** A shared place: its position, its dimension, and the local biome. */
    private record Place(int x, int y, int z, String dimension, String biome) {
        @Nullable
        static Place parse(String text) {
            // Expects "x,y,z|dimension|biome"; the -1 limit keeps a trailing empty biome, so
            // "1,64,-5|minecraft:overworld|" still gives three parts and an empty biome.
            String[] parts = text.split("\\|", -1);
            String[] xyz = parts[0].split(",");
            // Fewer than three coordinates or no dimension field gives null, and callers then draw
            // or do nothing.
            if (xyz.length != 3 || parts.length < 2) return null;
            try {
                return new Place(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]),
                        parts[1], parts.length > 2 ? parts[2] : "");
            } catch (NumberFormatException e) {
                // A non-numeric coordinate also yields null rather than throwing into the render
                // loop.
                return null;
            }
        }
    }

    public ChatPage(PhoneScreen phone, String thread) {
        super(phone);
        this.thread = thread;
        this.group = thread.startsWith("g");
    }

    public String thread() {
        return thread;
    }

    @Override
    protected void shown() {
        // Resetting laidCount makes the next frame rebuild the layout, since the lines may have
        // changed while the page was away.
        PhoneClient.openChat(thread);
        laidCount = -1;
    }

    @Override
    protected void hidden() {
        // Leaving while a voice note is being recorded in this thread cancels it, so no recording
        // outlives the page.
        if (thread.equals(PhoneClient.recording)) PhoneClient.act(ActionPacket.Op.NOTE_CANCEL);
        PhoneClient.closeChat();
    }

    @Override
    protected void init() {
        // The text field sits inside the composer bar, between the attach button and the send
        // button, and is capped at Messaging.MAX_TEXT characters.
        input = phone.field(x + 24, y + h - 16, w - 52, draft, Messaging.MAX_TEXT);
        // Keeps draft in step with the field, so draft survives re-init, and reports typing only
        // for non-blank text.
        input.m_94151_(s -> {
            draft = s;
            if (!s.isBlank()) PhoneClient.typed(thread);
        });
        input.m_94190_(false);
        phone.focus(input);
    }

    /**
     * Sends the trimmed draft; an empty or whitespace-only draft does nothing.
     */
    private void send() {
        String text = draft.trim();
        if (text.isEmpty()) return;
        PhoneClient.send(thread, text);
        input.m_94144_("");
        // Jumping target to 0 scrolls back to the newest message so the sent line is seen.
        target = 0;
    }

    /** Opens or closes the attach menu. */
    public void menu(boolean open) {
        menu = open;
    }

    @Nullable
    private ChatPacket.Person person(int sender) {
        // Sender is an index into PhoneClient.members; a negative or out-of-range index returns
        // null and callers fall back to the thread title.
        return sender >= 0 && sender < PhoneClient.members.size() ? PhoneClient.members.get(sender) : null;
    }

    private String title() {
        // Direct chats always use the contact display name; groups use the server title when one
        // is set.
        if (!group) return PhoneClient.display(thread);
        return PhoneClient.title != null ? PhoneClient.title : PhoneClient.display(thread);
    }

    /**
     * Starts from one and adds each person flagged member(), so three flagged people give 4.
     */
    private int memberCount() {
        int n = 1;
        for (ChatPacket.Person p : PhoneClient.members) if (p.member()) n++;
        return n;
    }

    private void layout() {
        List<ChatPacket.Line> lines = PhoneClient.lines;
        // Nothing has changed since the last rebuild, so the cached items are kept.
        if (lines.size() == laidCount && w == laidWidth && PhoneClient.linesVersion == laidVersion) return;

        int before = content;
        // Growth is only tracked once a layout already exists, so the first layout never shifts
        // the scroll.
        boolean grew = laidCount >= 0 && lines.size() > laidCount;
        items.clear();
        // Text bubbles wrap at about three quarters of the page width minus padding; with w = 160,
        // round(118.4) - 10 = 108 px of text.
        int max = Math.round(w * 0.74f) - 10;
        int yy = 4;
        ChatPacket.Line prev = null;
        for (ChatPacket.Line line : lines) {
            boolean event = line.kind() == PhoneData.Msg.EVENT;
            int stamp = -1;
            // The first line always gets a stamp; later ones get a stamp, with 6 px above it, only
            // after more than GAP of silence.
            if (prev == null || line.time() - prev.time() > GAP) {
                yy += prev == null ? 0 : 6;
                stamp = yy;
                yy += 13;
            } else {
                // Lines from the same sender, neither an event, sit 2 px apart; anything else gets
                // 6 px.
                yy += prev.sender() == line.sender() && !event && prev.kind() != PhoneData.Msg.EVENT ? 2 : 6;
            }

            int label = -1;
            // In groups, others' messages get a name row when a run starts: after a stamp, a
            // sender change or an event; prev is non-null here because a null prev always sets a
            // stamp.
            if (group && !event && !line.mine() && (stamp >= 0 || prev.sender() != line.sender() || prev.kind() == PhoneData.Msg.EVENT)) {
                label = yy;
                yy += 10;
            }

            List<FormattedCharSequence> parts = List.of();
            int bw;
            int bh;
            int pitch = 9;
            switch (line.kind()) {
                case PhoneData.Msg.VOICE -> {
                    // Voice notes are a fixed 20 px high, capped at 96 px wide.
                    bw = Math.min(max + 12, 96);
                    bh = 20;
                }
                case PhoneData.Msg.EVENT -> {
                    // Events span the page and wrap at w - 24, drawn later as centered text with
                    // no bubble.
                    Component text = PhoneClient.event(line.text());
                    pitch = Ui.line(text);
                    parts = font.m_92923_(text, w - 24);
                    bw = w - 12;
                    bh = parts.size() * pitch;
                }
                case PhoneData.Msg.PLACE, PhoneData.Msg.CARD -> {
                    bw = max + 12;
                    bh = 35;
                }
                case PhoneData.Msg.PHOTO -> {
                    bw = Math.min(max + 12, 124);
                    // Photos keep a 4:3 shape, so a 124 px wide photo is 93 px high.
                    bh = bw * 3 / 4;
                }
                case PhoneData.Msg.LIVE -> {
                    bw = max + 12;
                    bh = 35;
                }
                default -> {
                    // Plain text: the bubble is the widest wrapped row plus 12 px padding, and
                    // each row times pitch plus 6 px high, so two 9 px rows give 24.
                    pitch = Ui.line(line.text());
                    parts = font.m_92923_(Component.m_237113_(line.text()), max);
                    int widest = 0;
                    for (FormattedCharSequence part : parts) widest = Math.max(widest, font.m_92724_(part));
                    bw = widest + 12;
                    bh = parts.size() * pitch + 6;
                }
            }
            // The reaction pill hangs off the bubble's edge, pushing what follows down to make room.
            int tail = !event && line.hasReactions() ? 10 : 0;
            items.add(new Item(line, yy, bw, bh, label, stamp, parts, pitch, tail));
            // The next item starts below this bubble and any reaction pill space.
            yy += bh + tail;
            prev = line;
        }
        // A 6 px margin below the last item is part of content.
        content = yy + 6;

        // Hold the view in place when lines arrive while scrolled back.
        if (grew && target > 2) target += content - before;

        // Stores the key that the early return at the top of layout() compares against.
        laidCount = lines.size();
        laidWidth = w;
        laidVersion = PhoneClient.linesVersion;
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        header(g);
        // The list fills the space between the 23 px header and the 24 px composer.
        messages(g, y + 23, y + h - 24);
        composer(g);
    }

    private void header(GuiGraphics g) {
        PhoneSkin skin = skin();
        String name = title();
        // Only direct chats have a person id for the avatar and online state.
        UUID id = group ? null : PhoneClient.idFor(thread);

        // The flag phone.hit returns is used as the button's highlighted state.
        boolean back = phone.hit(x, y, x + 20, y + 22, phone::back);
        skin.back(g, x + 6, y + 6, back);

        // The name area opens group settings for groups, or the contact page otherwise.
        boolean who = phone.hit(x + 20, y, x + w - 24, y + 22,
                () -> phone.push(group ? new GroupPage(phone, thread) : new ContactPage(phone, thread)));
        skin.threadAvatar(g, thread, id, name, x + 20, y + 3, 16, skin.page());
        Ui.text(g, fitted(name, w - 60), x + 40, y + 3, who ? skin.dim() : skin.text());

        // Subtitle priority: someone typing, then the member count for groups, then online state
        // or the formatted number.
        PhoneClient.Typing typing = PhoneClient.typingIn(thread);
        Component sub;
        int color;
        if (typing != null) {
            sub = tr("isaacphone.chat.typing");
            color = skin.accent();
        } else if (group) {
            sub = tr("isaacphone.chat.members", memberCount());
            color = skin.dim();
        } else {
            boolean online = PhoneClient.online(id);
            sub = online ? tr("isaacphone.chat.online") : Component.m_237113_(Numbers.pretty(thread));
            color = online ? skin.positive() : skin.dim();
        }
        Ui.text(g, Ui.clip(sub.getString(), w - 66), x + 40, y + 12, color);

        // Dials first, then shows the call page.
        boolean call = phone.hit(x + w - 22, y, x + w, y + 22, () -> {
            PhoneClient.dial(thread);
            phone.push(new CallPage(phone));
        });
        skin.callIcon(g, x + w - 11, y + 11, call);

        g.m_280509_(x, y + 22, x + w, y + 23, skin.rule());
    }

    private void messages(GuiGraphics g, int top, int bottom) {
        PhoneSkin skin = skin();
        // Nothing, not even the empty notice, is drawn until the lines have loaded.
        if (!PhoneClient.linesLoaded) return;
        layout();

        int view = bottom - top;
        PhoneClient.Typing typing = PhoneClient.typingIn(thread);
        // Leaves room for the typing bubble: 18 px, plus a 10 px name row in groups, giving 28.
        int total = content + (typing != null ? (group ? 28 : 18) : 0);

        if (items.isEmpty() && typing == null) {
            Ui.center(g, tr("isaacphone.chat.empty"), x + w / 2, top + view / 2 - 4, skin.dim());
            return;
        }

        // Largest scroll distance; 0 when everything fits.
        int max = Math.max(0, total - view);
        target = Mth.m_14036_(target, 0, max);
        // Moves 35% of the remaining distance each frame and snaps within half a pixel, so going
        // from 0 to 100 passes 35 and 57.75.
        scroll += (target - scroll) * 0.35f;
        if (Math.abs(target - scroll) < 0.5f) scroll = target;

        // Short conversations start at the top; long ones scroll back from the newest message.
        int origin = total <= view ? top : top - max + Math.round(scroll);

        phone.clip(g, x, top, x + w, bottom);

        // The blocked notice sits just above the first item, so it shows only when scrolled to the
        // oldest message.
        if (!group && PhoneClient.blocked.contains(thread)) {
            Ui.center(g, tr("isaacphone.chat.blocked"), x + w / 2, origin - 12, skin.negative());
        }

        // Set when the pointer is on a bubble whose report is armed; read after the loop.
        boolean keep = false;
        // Cleared each frame; bubble() sets it again if the picked message is still being drawn.
        trayShown = false;
        for (Item it : items) {
            ChatPacket.Line line = it.line();
            int by = origin + it.top();

            // Stamps and name rows are drawn before the visibility test below, so they show even
            // when their bubble is off screen.
            if (it.stamp() >= 0) {
                int sy = origin + it.stamp();
                if (sy + 10 > top && sy < bottom) {
                    Ui.center(g, stamp(line.time()), x + w / 2, sy + 2, skin.stampText());
                }
            }

            if (it.label() >= 0) {
                int ly = origin + it.label();
                ChatPacket.Person p = person(line.sender());
                if (p != null && ly + 9 > top && ly < bottom) {
                    Ui.text(g, Ui.clip(PhoneClient.name(p.number(), p.label()), w - 30), x + 12, ly + 1,
                            skin.senderColor(p.number()));
                }
            }

            // Items wholly above or below the list area are skipped, pill space included.
            if (by + it.bh() + it.tail() < top || by > bottom) continue;

            // Events are centered text rows in the stamp colour, with no bubble or chips.
            if (line.kind() == PhoneData.Msg.EVENT) {
                for (int k = 0; k < it.parts().size(); k++) {
                    FormattedCharSequence part = it.parts().get(k);
                    g.m_280649_(font, part, x + w / 2 - font.m_92724_(part) / 2, by + k * it.pitch(),
                            skin.stampText(), false);
                }
                continue;
            }

            boolean mine = line.mine();
            // Own bubbles hug the right edge and others the left, each with a 6 px margin.
            int bx = mine ? x + w - 6 - it.bw() : x + 6;
            keep |= bubble(g, it, bx, by, mine);
        }

        if (typing != null) {
            // Content ends with a 6 px margin, so the typing row starts 4 px below the last item.
            int ty = origin + content - 2;
            if (group) {
                Ui.text(g, Ui.clip(PhoneClient.name(typing.number(), typing.label()), w - 30), x + 12, ty + 1,
                        skin.senderColor(typing.number()));
                ty += 10;
            }
            // The current time drives the typing bubble's animation.
            skin.typingBubble(g, x + 6, ty, x + 32, ty + 14, Util.m_137550_());
        }

        phone.unclip(g);

        // Report arms only for the frame the pointer is on its bubble.
        if (!keep) armed = -1;

        // Drop the picker once its message is no longer on screen to hang it on.
        if (!trayShown) picking = -1;

        // Drawn after the list so it sits on top of every bubble.
        if (picking >= 0) tray(g, top, bottom);

        // Thumb height is view squared over total, at least 12; view 100 and total 400 give 25,
        // and at scroll 0 it sits at top + 75, the bottom.
        if (max > 0) {
            int bh = Math.max(12, Math.round((float) (view * view) / total));
            int barY = top + Math.round((view - bh) * (1f - scroll / max));
            skin.scrollbar(g, x + w - 3, barY, barY + bh);
        }
    }

    /** @return whether the pointer is on this bubble while its report is armed. */
    private boolean bubble(GuiGraphics g, Item it, int bx, int by, boolean mine) {
        PhoneSkin skin = skin();
        ChatPacket.Line line = it.line();
        int bw = it.bw();
        int bh = it.bh();

        // A bubble stays marked while its picker is open, even with the pointer elsewhere.
        boolean picked = picking == line.id();
        // The hover area reaches 18 px left of own bubbles for the react chip, and 32 px right of
        // others' for the react chip and report chip.
        boolean over = mine
                ? phone.hover(bx - 18, by, bx + bw, by + bh)
                : phone.hover(bx, by, bx + bw + 32, by + bh);

        // Plain text bubbles have no tap action.
        Runnable action = null;
        switch (line.kind()) {
            case PhoneData.Msg.VOICE -> action = () -> PhoneClient.playNote(thread, line);
            case PhoneData.Msg.PLACE -> action = () -> navigate(line);
            // The card's first field is the phone number that the contact page opens.
            case PhoneData.Msg.CARD -> action = () -> phone.push(new ContactPage(phone, PhoneClient.card(line.text())[0]));
            case PhoneData.Msg.PHOTO -> action = () -> phone.push(PhotoPage.remote(phone, picture(line), sender(line), line.time()));
            // An expired live share gets no action, so its bubble is not tappable.
            case PhoneData.Msg.LIVE -> action = liveAction(line);
            default -> {
            }
        }
        // A bubble is only highlighted when it has something to do.
        boolean hot = action != null && phone.hit(bx, by, bx + bw, by + bh, action);

        if (line.kind() == PhoneData.Msg.PHOTO) {
            // A plain photo is all picture; the others draw their own backdrop around text.
            photo(g, line, bx, by, bw, bh, mine, hot);
        } else {
            skin.bubble(g, bx, by, bx + bw, by + bh, mine);
            switch (line.kind()) {
                // The duration is shown in whole seconds, never below 1.
                case PhoneData.Msg.VOICE -> skin.voiceNote(g, bx, by, bx + bw, by + bh, mine,
                        PhoneClient.noteProgress(thread, line.id()), line.id(),
                        Ui.duration(Math.max(1, PhoneClient.millis(line.text()) / 1000)), hot);
                case PhoneData.Msg.PLACE -> place(g, line, bx, by, bw, mine);
                case PhoneData.Msg.CARD -> card(g, line, bx, by, bw, mine);
                case PhoneData.Msg.LIVE -> live(g, line, bx, by, bw, mine);
                default -> {
                    int ink = skin.bubbleText(mine);
                    // Rows taller than 9 px are shifted down by half the extra height to keep text
                    // centered.
                    int top = by + 3 + (it.pitch() - 9) / 2;
                    for (int k = 0; k < it.parts().size(); k++) {
                        g.m_280649_(font, it.parts().get(k), bx + 6, top + k * it.pitch(), ink, false);
                    }
                }
            }
        }

        // The pill hangs from the bubble's bottom edge into the tail space reserved by layout().
        if (line.hasReactions()) pill(g, line, bx, by + bh, bw, mine);

        // Chips show while hovered or while this message's picker is open; the report chip only on
        // others' messages and only while hovered.
        if (over || picked) {
            float cy = by + bh / 2f;
            // Mine sits left of the bubble, theirs right of it.
            if (mine) {
                reactChip(g, line, bx - 9, cy);
            } else {
                reactChip(g, line, bx + bw + 9, cy);
                if (over) report(g, line, bx + bw + 23, cy);
            }
        }

        // Remembered so the tray can be drawn on top, after every other bubble.
        if (picked) {
            trayShown = true;
            trayLeft = bx;
            trayRight = bx + bw;
            trayTop = by;
            trayBottom = by + bh + it.tail();
            trayMine = mine;
            trayReacted = line.reacted();
        }

        // Tells messages() to keep the report armed this frame.
        return over && armed == line.id();
    }

    private void reactChip(GuiGraphics g, ChatPacket.Line line, float cx, float cy) {
        // A 14 px square tap target centered on the chip.
        boolean hot = phone.hit(Math.round(cx - 7), Math.round(cy - 7),
                Math.round(cx + 7), Math.round(cy + 7), () -> pick(line));
        skin().reactChip(g, cx, cy, picking == line.id(), hot);
    }

    /** Open or close the picker, dropping whichever attachment panel was up. */
    private void pick(ChatPacket.Line line) {
        // Tapping the same message again closes its picker; tapping another moves it.
        picking = picking == line.id() ? -1 : line.id();
        menu = false;
        liveMenu = false;
    }

    /** The emoji already on the message, tucked under its bottom edge. */
    private void pill(GuiGraphics g, ChatPacket.Line line, int bx, int bottom, int bw, boolean mine) {
        // Counts are read only as far as both counts and Video.REACTIONS reach.
        int[] counts = line.reactions();
        int kinds = 0;
        int total = 0;
        for (int k = 0; k < counts.length && k < Video.REACTIONS.length; k++) {
            if (counts[k] > 0) { kinds++; total += counts[k]; }
        }
        if (kinds == 0) return;

        // The total is written only when above 1, since one reaction needs no number.
        String count = total > 1 ? String.valueOf(total) : "";
        // Width is 6 px padding, 9 px per reaction kind, and the count's text width plus 1, so two
        // kinds with a total of 3 give 25 plus the width of "3".
        int pw = 6 + kinds * 9 + (count.isEmpty() ? 0 : font.m_92895_(count) + 1);
        // The pill hugs the bubble's inner edge on the sender's side.
        int x0 = mine ? bx + bw - 4 - pw : bx + 4;
        // Starts 3 px inside the bubble, so the 11 px pill overlaps its edge and fills most of the
        // 10 px tail.
        int y0 = bottom - 3;
        int y1 = y0 + 11;

        // Tapping the pill toggles the same picker as the react chip.
        boolean hot = phone.hit(x0, y0, x0 + pw, y1, () -> pick(line));
        skin().reactionPill(g, x0, y0, x0 + pw, y1, line.reacted() >= 0, hot);

        float gx = x0 + 7.5f;
        for (int k = 0; k < counts.length && k < Video.REACTIONS.length; k++) {
            if (counts[k] <= 0) continue;
            Video.REACTIONS[k].center(g, gx, y0 + 5.5f, 7f, Video.REACTION_COLORS[k]);
            gx += 9;
        }
        if (!count.isEmpty()) Ui.text(g, count, Math.round(gx - 4), y0 + 2, skin().dim());
    }

    /** Every reaction for the bubble, drawn above it or below it, wherever there is room. */
    private void tray(GuiGraphics g, int top, int bottom) {
        // Each reaction gets a 15 px cell plus 6 px padding overall.
        int count = Video.REACTIONS.length;
        int tw = count * 15 + 6;
        // Aligned with the bubble's outer edge on its side, then clamped to 4 px inside the page.
        int x0 = Mth.m_14045_(trayMine ? trayRight - tw : trayLeft, x + 4, x + w - 4 - tw);
        // Prefers 22 px above the bubble; if that crosses the list top it goes 3 px below the
        // pill, then it is clamped into the list area.
        int y0 = trayTop - 22;
        if (y0 < top) y0 = trayBottom + 3;
        y0 = Mth.m_14045_(y0, top, bottom - 19);
        int y1 = y0 + 19;

        // Copies the picked id so the emoji callbacks send it even though they clear picking
        // first.
        int msg = picking;
        // A tap target over the whole page closes the picker.
        phone.hit(x, y, x + w, y + h, () -> picking = -1);
        skin().reactionTray(g, x0, y0, x0 + tw, y1);

        float cy = (y0 + y1) / 2f;
        for (int k = 0; k < count; k++) {
            int kind = k;
            int cx0 = x0 + 3 + k * 15;
            boolean hot = phone.hit(cx0, y0, cx0 + 15, y1, () -> {
                picking = -1;
                // Sends "message id:reaction index", for example "42:3".
                PhoneClient.act(ActionPacket.Op.REACT_MSG, thread, msg + ":" + kind);
            });
            float cx = cx0 + 7.5f;
            // Marks the reaction already chosen.
            if (k == trayReacted)
                Ui.circle(g, cx, cy, 7f, Ui.alpha(Video.REACTION_COLORS[k], 0.28f));
            // Grows under the pointer.
            Video.REACTIONS[k].center(g, cx, cy, hot ? 11f : 9f, Video.REACTION_COLORS[k]);
        }
    }

    private static long liveLeft(ChatPacket.Line line) {
        // The number parsed from the text is scaled by 1000 and added to the send time; a value of
        // 600 ends 600000 ms after sending; a negative result means ended.
        return line.time() + PhoneClient.millis(line.text()) * 1000L - System.currentTimeMillis();
    }

    @Nullable
    private Runnable liveAction(ChatPacket.Line line) {
        if (liveLeft(line) <= 0) return null;
        // The sharer's tap stops the share; anyone else's starts following it.
        if (line.mine()) return () -> PhoneClient.act(ActionPacket.Op.LIVE_STOP);
        return () -> PhoneClient.follow(thread, line.id(), sender(line));
    }

    /**
     * A live location: it counts down while running, and on the sender's own side it
     * offers to stop it.
     */
    private void live(GuiGraphics g, ChatPacket.Line line, int bx, int by, int bw, boolean mine) {
        PhoneSkin skin = skin();
        long left = liveLeft(line);
        boolean on = left > 0;
        // Following is checked under the key Live.key builds from the thread and message id.
        boolean following = on && !mine && Waypoint.following(Live.key(thread, line.id()));

        // A pulsing ring while the share is running.
        if (on) {
            // A 1.6 s cycle: the ring grows from 7 to 11 px while fading out.
            float ping = (Util.m_137550_() % 1600) / 1600f;
            Ui.circle(g, bx + 12, by + 11, 7f + 4f * ping,
                    Ui.alpha(skin.positive(), 0.45f * (1f - ping)));
        }

        skin.attachIcon(g, Glyphs.NAV, bx + 12, by + 11, mine, on);
        Ui.text(g, Ui.bold(Ui.clip(tr("isaacphone.chat.live").getString(), bw - 28)), bx + 23, by + 4,
                skin.bubbleText(mine));

        // Minutes left, rounded up.
        Component sub = on
                ? tr("isaacphone.chat.live_left", (int) Math.max(1, (left + 59_999) / 60_000))
                : tr("isaacphone.chat.live_ended");
        // Adding 59999 before dividing rounds up, so 61 s left shows 2 minutes; at least 1 is
        // shown.
        Ui.text(g, Ui.clip(sub.getString(), bw - 28), bx + 23, by + 14, skin.bubbleDim(mine));

        // An ended share shows no action hint.
        if (!on) return;

        // Hint text and colour come from the same choice: stop for the sharer, else following or
        // follow.
        String hint = mine ? "isaacphone.chat.live_stop"
                : following ? "isaacphone.chat.live_following" : "isaacphone.chat.live_follow";
        int color = mine ? skin.bubbleDim(true) : following ? skin.positive() : skin.accent();
        Ui.text(g, Ui.clip(tr(hint).getString(), bw - 12), bx + 6, by + 25, color);
    }

    /** The picture id a photo message carries. */
    private static int picture(ChatPacket.Line line) {
        // The picture id is parsed from the message text with the same parser used for durations.
        return PhoneClient.millis(line.text());
    }

    /** Who sent the message, as shown to the reader. */
    private String sender(ChatPacket.Line line) {
        // The reader's own messages are credited to a translated "you".
        if (line.mine()) return tr("isaacphone.event.you").getString();
        ChatPacket.Person who = person(line.sender());
        return who == null ? title() : PhoneClient.name(who.number(), who.label());
    }

    private void photo(GuiGraphics g, ChatPacket.Line line, int bx, int by, int bw, int bh, boolean mine, boolean hot) {
        PhoneSkin skin = skin();
        // A null slot draws a placeholder bubble with a photo glyph.
        Pictures.Slot slot = Pictures.image(picture(line));
        if (slot == null) {
            // No image available yet: a placeholder bubble.
            skin.bubble(g, bx, by, bx + bw, by + bh, mine);
            Glyphs.PHOTO.center(g, bx + bw / 2f, by + bh / 2f, 14f, skin.bubbleDim(mine));
            return;
        }
        Ui.picture(g, slot, bx, by, bx + bw, by + bh, 9);
        // Lightened while hovered.
        if (hot) Ui.round(g, bx, by, bx + bw, by + bh, 9, 0x1FFFFFFF);
    }

    private void place(GuiGraphics g, ChatPacket.Line line, int bx, int by, int bw, boolean mine) {
        PhoneSkin skin = skin();
        Place p = Place.parse(line.text());
        // The pin is lit when a waypoint for this place's target is active.
        boolean on = p != null && Waypoint.active(target(p, line));
        skin.attachIcon(g, Glyphs.PIN, bx + 12, by + 11, mine, on);

        String head = tr(on ? "isaacphone.chat.navigating" : "isaacphone.chat.place").getString();
        Ui.text(g, Ui.bold(Ui.clip(head, bw - 28)), bx + 23, by + 4, skin.bubbleText(mine));

        // Unparseable places show only the header line.
        if (p == null) return;

        // Coordinates first, then the biome with a distance or the dimension.
        Ui.text(g, Ui.clip(p.x() + ", " + p.y() + ", " + p.z(), bw - 28), bx + 23, by + 14, skin.bubbleDim(mine));
        Ui.text(g, Ui.clip(where(p), bw - 12), bx + 6, by + 25, skin.bubbleDim(mine));
    }

    /**
     * What to put under the coordinates: the biome, and the distance if the place is in the
     * player's dimension, otherwise that dimension's name.
     */
    private String where(Place p) {
        // No player means the distance branch is skipped and the dimension name is shown.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Builds a translation key from the biome id, so "minecraft:plains" becomes
        // "biome.minecraft.plains".
        String biome = p.biome().isEmpty() ? "" : Component.m_237115_("biome." + p.biome().replace(':', '.')).getString();
        // The distance is only meaningful when the place is in the player's current dimension.
        if (player != null && player.m_9236_().m_46472_().m_135782_().toString().equals(p.dimension())) {
            // x and z are offset by 0.5 to the block center; offsets of 3, 0 and 4 give 5 meters.
            double dx = p.x() + 0.5 - player.m_20185_();
            double dy = p.y() - player.m_20186_();
            double dz = p.z() + 0.5 - player.m_20189_();
            String away = tr("isaacphone.waypoint.meters", Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz))).getString();
            return biome.isEmpty() ? away : biome + " \u00b7 " + away;
        }
        // Otherwise the dimension's display name stands in for the distance.
        String dim = PhoneClient.dimension(p.dimension());
        return biome.isEmpty() ? dim : biome + " \u00b7 " + dim;
    }

    /**
     * Own places are labelled with the generic place text; others with the sender's name, or the
     * thread title if the sender is unknown.
     */
    private Waypoint.Target target(Place p, ChatPacket.Line line) {
        String label;
        if (line.mine()) {
            label = tr("isaacphone.chat.place").getString();
        } else {
            ChatPacket.Person who = person(line.sender());
            label = who == null ? title() : PhoneClient.name(who.number(), who.label());
        }
        return new Waypoint.Target(p.x(), p.y(), p.z(), p.dimension(), label);
    }

    private void navigate(ChatPacket.Line line) {
        Place p = Place.parse(line.text());
        if (p == null) return;
        // The returned flag says whether the waypoint is now on, which picks the notice.
        boolean on = Waypoint.toggle(target(p, line));
        phone.notice(tr(on ? "isaacphone.waypoint.started" : "isaacphone.waypoint.stopped"));
    }

    private void card(GuiGraphics g, ChatPacket.Line line, int bx, int by, int bw, boolean mine) {
        PhoneSkin skin = skin();
        // Card fields: [0] is the number and [2] an id string; an empty id is looked up by number,
        // and a malformed one gives null.
        String[] c = PhoneClient.card(line.text());
        UUID id = c[2].isEmpty() ? PhoneClient.idFor(c[0]) : uuid(c[2]);
        String name = PhoneClient.cardName(line.text());

        skin.avatar(g, id, name, bx + 5, by + 4, 16, skin.page());
        Ui.text(g, fitted(name, bw - 30), bx + 25, by + 8, skin.bubbleText(mine));
        Ui.text(g, Ui.clip(Numbers.pretty(c[0]), bw - 12), bx + 6, by + 24, skin.bubbleDim(mine));
    }

    @Nullable
    private static UUID uuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void report(GuiGraphics g, ChatPacket.Line line, float cx, float cy) {
        // The chip shows its confirm state while this message is armed.
        boolean confirm = armed == line.id();
        boolean hot = phone.hit(Math.round(cx - 7), Math.round(cy - 7),
                Math.round(cx + 7), Math.round(cy + 7), () -> {
                    // The first tap arms the report and shows a notice; only a second tap on the
                    // same message sends it.
                    if (armed == line.id()) {
                        PhoneClient.act(ActionPacket.Op.REPORT, thread, String.valueOf(line.id()));
                        armed = -1;
                    } else {
                        armed = line.id();
                        phone.notice(tr("isaacphone.chat.report_sure"));
                    }
                });
        skin().reportChip(g, cx, cy, confirm, hot);
    }

    private void composer(GuiGraphics g) {
        PhoneSkin skin = skin();
        int iy = y + h - 21;
        // While recording in this thread, the record bar replaces the input and the text field is
        // set from this flag.
        boolean recording = thread.equals(PhoneClient.recording);
        input.m_94194_(!recording);

        if (recording) {
            // Nothing else can open before this is sent or thrown away.
            menu = false;
            liveMenu = false;
            recordBar(g, iy);
            return;
        }

        skin.inputBar(g, x + 6, iy, x + w - 26, iy + 17);
        // If either menu is open both close; otherwise the attach menu opens.
        boolean attach = phone.hit(x + 6, iy, x + 22, iy + 17, () -> {
            menu = !menu && !liveMenu;
            liveMenu = false;
            // Opening the menu closes the reaction picker.
            picking = -1;
        });
        skin.attach(g, x + 14.5f, iy + 8.5f, menu || liveMenu, attach);

        if (draft.isEmpty()) {
            Ui.text(g, Ui.clip(tr("isaacphone.chat.hint").getString(), w - 56), x + 24, iy + 5, skin.faint());
        }
        // Whitespace-only drafts cannot be sent.
        boolean can = !draft.isBlank();
        // A microphone until there is something to send, when voice notes are available.
        if (can || PhoneClient.noteSeconds <= 0 || !PhoneClient.voice) {
            // The send button only takes taps when there is text.
            boolean hot = can && phone.hit(x + w - 24, iy - 2, x + w, iy + 19, this::send);
            skin.send(g, x + w - 14, iy + 8.5f, can, hot);
        } else {
            boolean hot = phone.hit(x + w - 24, iy - 2, x + w, iy + 19,
                    () -> PhoneClient.act(ActionPacket.Op.NOTE_START, thread));
            skin.mic(g, x + w - 14, iy + 8.5f, hot);
        }

        // At most one menu is drawn; the attach menu wins if both flags are set.
        if (menu) attachMenu(g, iy);
        else if (liveMenu) liveMenu(g, iy);
    }

    private void attachMenu(GuiGraphics g, int iy) {
        PhoneSkin skin = skin();
        // The contact card row is always there; images add two rows and places two more, so five
        // rows take 84 px above the composer.
        int rows = (PhoneClient.places ? 3 : 1) + (PhoneClient.images ? 2 : 0);
        int mw = Math.min(w - 12, 92);
        int x0 = x + 6;
        int y1 = iy - 3;
        int y0 = y1 - rows * 16 - 4;
        // A page-wide tap target closes the menu.
        phone.hit(x, y, x + w, y + h, () -> menu = false);
        skin.menu(g, x0, y0, x0 + mw, y1);

        int ry = y0 + 2;
        if (PhoneClient.images) {
            menuRow(g, x0, ry, mw, Glyphs.CAMERA, "isaacphone.attach.camera",
                    () -> Camera.open(phone, path -> ChatPhotos.send(phone, thread, path)));
            ry += 16;
            menuRow(g, x0, ry, mw, Glyphs.PHOTO, "isaacphone.attach.photo",
                    () -> phone.push(new PhotoPickerPage(phone, path -> ChatPhotos.send(phone, thread, path))));
            ry += 16;
        }
        if (PhoneClient.places) {
            menuRow(g, x0, ry, mw, Glyphs.PIN, "isaacphone.attach.place",
                    () -> PhoneClient.act(ActionPacket.Op.SHARE_PLACE, thread));
            ry += 16;
            // menuRow closes the attach menu before this runs, leaving only the live menu open.
            menuRow(g, x0, ry, mw, Glyphs.NAV, "isaacphone.attach.live", () -> liveMenu = true);
            ry += 16;
        }
        menuRow(g, x0, ry, mw, Glyphs.PERSON, "isaacphone.attach.card",
                () -> phone.push(new PickPage(phone, "isaacphone.share.title",
                        number -> PhoneClient.act(ActionPacket.Op.SHARE_CARD, thread, number))));
    }

    private void liveMenu(GuiGraphics g, int iy) {
        PhoneSkin skin = skin();
        int mw = Math.min(w - 12, 92);
        int x0 = x + 6;
        int y1 = iy - 3;
        // One row per entry in Live.MINUTES, stacked upward from the composer.
        int y0 = y1 - Live.MINUTES.length * 16 - 4;
        phone.hit(x, y, x + w, y + h, () -> liveMenu = false);
        skin.menu(g, x0, y0, x0 + mw, y1);
        for (int i = 0; i < Live.MINUTES.length; i++) {
            // The server is sent the row's index as text, not the minutes.
            String choice = String.valueOf(i);
            int ry = y0 + 2 + i * 16;
            boolean hot = phone.hit(x0 + 2, ry, x0 + mw - 2, ry + 16, () -> {
                liveMenu = false;
                PhoneClient.act(ActionPacket.Op.LIVE_START, thread, choice);
            });
            skin.menuRow(g, x0 + 2, ry, x0 + mw - 2, ry + 16, Glyphs.TIMER,
                    tr("isaacphone.attach.live_" + Live.MINUTES[i]), hot);
        }
    }

    private void menuRow(GuiGraphics g, int x0, int ry, int mw, Glyph glyph, String key, Runnable run) {
        // The menu closes before run, so a run that opens another panel is not undone.
        boolean hot = phone.hit(x0 + 2, ry, x0 + mw - 2, ry + 16, () -> {
            menu = false;
            run.run();
        });
        skin().menuRow(g, x0 + 2, ry, x0 + mw - 2, ry + 16, glyph, tr(key), hot);
    }

    private void recordBar(GuiGraphics g, int iy) {
        PhoneSkin skin = skin();
        long now = Util.m_137550_();
        skin.recordBar(g, x + 6, iy, x + w - 26, iy + 17, now);

        boolean cancel = phone.hit(x + 6, iy, x + 20, iy + 17,
                () -> PhoneClient.act(ActionPacket.Op.NOTE_CANCEL));
        Glyphs.CROSS.center(g, x + 13.5f, iy + 8.5f, 5.5f, cancel ? skin.text() : skin.dim());

        // Whole seconds since recording started.
        String time = Ui.duration((int) ((now - PhoneClient.recordedAt) / 1000L));
        Ui.text(g, time, x + 33, iy + 5, skin.text());
        String limit = " / " + Ui.duration(PhoneClient.noteSeconds);
        // The limit is shown only where it fits.
        int lx = x + 33 + font.m_92895_(time);
        // The limit is drawn only if it ends before the send button.
        if (lx + font.m_92895_(limit) <= x + w - 30) Ui.text(g, limit, lx, iy + 5, skin.dim());

        boolean hot = phone.hit(x + w - 24, iy - 2, x + w, iy + 19,
                () -> PhoneClient.act(ActionPacket.Op.NOTE_SEND));
        skin.send(g, x + w - 14, iy + 8.5f, true, hot);
    }

    private static Component stamp(long time) {
        // Today's messages show only the clock; older ones add the day.
        LocalDate day = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
        if (day.equals(LocalDate.now())) return Component.m_237113_(Ui.clock(time));
        return Component.m_237119_().m_7220_(Ui.when(time)).m_130946_(" " + Ui.clock(time));
    }

    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        // 24 px per wheel step; a positive delta moves back toward older messages, and messages()
        // clamps the result.
        target += (float) delta * 24;
        return true;
    }

    @Override
    protected boolean key(int key, int scan, int mods) {
        // Enter sends the voice note while recording in this thread, otherwise the text, and is
        // consumed either way.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (thread.equals(PhoneClient.recording)) PhoneClient.act(ActionPacket.Op.NOTE_SEND);
            else send();
            return true;
        }
        // Other keys are left to the rest of the screen.
        return false;
    }
}
