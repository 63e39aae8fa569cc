/*
 * Draws one of two phone pages, chosen by whether a thread was given: a form for naming a new
 * group and ticking members from contacts and nearby people, or an info page for an existing group
 * with rename, add, remove and leave rows. Both views are redrawn every frame, and each clickable
 * area is registered through phone.hit while it is drawn, which also reports hover. The name field
 * and the `name` string are kept in step by a responder set in init. Every change is sent to the
 * server through PhoneClient.act as an operation with string arguments, and the page reads back
 * shared PhoneClient state such as title, members and owner.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.ChatPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Creates a new group, or shows and manages an existing one.
 */
public class GroupPage extends Page {

    /**
     * Row height in pixels, shared by the candidate list and the roster, so scroll content is a
     * row count times this.
     */
    private static final int ROW = 22;

    /** The group thread being run from, or null while making a new one. */
    @Nullable
    private final String thread;

    /**
     * One scroller serves whichever view is drawn; its content and view are reset each frame
     * before at() is read.
     */
    private final Scroll scroll = new Scroll();

    private EditBox nameBox;
    private String name = "";

    /** Numbers ticked for a new group, in the order they were picked. */
    private final Set<String> picked = new LinkedHashSet<>();

    /** Once per open, so the server's title doesn't clobber a box the player is typing in. */
    private boolean filled;

    /** Set by the first tap on leave; the second tap leaves. */
    private boolean leaving;

    /** The member whose remove chip is showing. */
    @Nullable
    private String removing;

    /** Someone who can be added to a new group. */
    private record Candidate(
            String number,
            String name,
            @Nullable UUID id) {
    }

    public GroupPage(PhoneScreen phone, @Nullable String thread) {
        super(phone);
        this.thread = thread;
    }

    /** True while making a new group. */
    public boolean creating() {
        return thread == null;
    }

    /**
     * Tapping a picked number always unticks it. Adding is refused once the creator plus the picks
     * would reach the cap: with groupSize 8 and 6 picked, 6+1 < 8 allows a seventh, and then 7+1
     * >= 8 refuses, so the total never exceeds 8.
     */
    public void pick(String number) {
        if (picked.remove(number)) return;
        if (picked.size() + 1 >= PhoneClient.groupSize) {
            // Say so rather than quietly dropping the tap.
            phone.notice(tr("isaacphone.notice.group_full"));
            return;
        }
        picked.add(number);
    }

    public void name(String value) {
        name = value;
        // Before init there is no box, so only the string holds the value until init builds the
        // box from it.
        if (nameBox != null) nameBox.m_94144_(value);
    }

    @Override
    protected void shown() {
        // The thread is open only while the page is visible; a new group has no thread, so neither
        // call is made.
        if (thread != null) PhoneClient.openChat(thread);
    }

    @Override
    protected void hidden() {
        if (thread != null) PhoneClient.closeChat();
    }

    @Override
    protected void init() {
        // The display name is filled in only while `name` is empty, so a re-init after typing
        // keeps the player's text.
        if (thread != null && name.isEmpty()) name = PhoneClient.display(thread);
        nameBox = phone.field(x + 13, creating() ? y + 37 : y + 64,
                w - (creating() ? 26 : 44), name, 32);
        // Every keystroke is copied into `name`, which is what make, rename and changed read.
        nameBox.m_94151_(s -> name = s);
        if (creating()) phone.focus(nameBox);
    }

    @Override
    protected void render(GuiGraphics g, int mx, int my, float partialTick) {
        if (creating()) create(g);
        else info(g);
    }

    private void create(GuiGraphics g) {
        var skin = skin();
        boolean back = phone.hit(x, y, x + 24, y + 20, phone::back);
        skin.back(g, x + 7, y + 5, back);
        Component make = Ui.bold(tr("isaacphone.group.create").getString());
        int mw = font.m_92852_(make);
        // Greyed out until it can work.
        boolean ok = !name.isBlank() && !picked.isEmpty();
        boolean hot = ok && phone.hit(x + w - mw - 12, y, x + w, y + 20, this::make);
        Ui.right(g, make, x + w - 7, y + 6, !ok ? skin.faint() : hot ? skin.accentHot() : skin.accent());
        Component head = Ui.bold(tr("isaacphone.group.new").getString());
        // The heading is skipped unless it fits between equal margins reserved for the create
        // button on either side.
        if (font.m_92852_(head) <= w - 2 * (mw + 14)) skin.title(g, head, x + w / 2, y + 6);

        int top = y + 20;
        Ui.text(g, tr("isaacphone.group.name"), x + 9, top + 3, skin.dim());
        skin.field(g, x + 7, top + 13, x + w - 7, top + 29, nameBox.m_93696_());

        // The creator counts as a member.
        Ui.text(g, tr("isaacphone.group.members"), x + 9, top + 35, skin.dim());
        // With 2 picked and a cap of 8 this reads 3/8.
        Component count = Component.m_237113_((picked.size() + 1) + "/" + PhoneClient.groupSize);
        Ui.right(g, count, x + w - 9, top + 35, skin.dim());

        candidates(g, top + 46, y + h);
    }

    private void candidates(GuiGraphics g, int top, int bottom) {
        var skin = skin();
        List<Candidate> list = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Seeding the player's own number keeps them out of the list. Contacts are added before
        // people, so a number in both appears once under its contact name.
        seen.add(PhoneClient.number);
        for (var c : PhoneClient.contacts) {
            if (seen.add(c.number())) list.add(new Candidate(c.number(), c.name(), c.id()));
        }
        for (var p : PhoneClient.people) {
            if (seen.add(p.number())) list.add(new Candidate(p.number(), p.name(), p.id()));
        }

        if (list.isEmpty()) {
            Ui.center(g, tr("isaacphone.contacts.empty"), x + w / 2, top + 10, skin.faint());
            return;
        }
        // Content and view are reset each frame from the current list, so the scroll range follows
        // contacts as they change.
        scroll.content = list.size() * ROW;
        scroll.view = bottom - top;
        int off = scroll.at();
        phone.clip(g, x, top, x + w, bottom);
        for (int i = 0; i < list.size(); i++) {
            int ry = top + i * ROW - off;
            // Rows wholly outside the band are skipped. With top 100 and offset 30, row 0 spans 70
            // to 92 and is skipped, while row 1 spans 92 to 114 and is drawn, partly clipped.
            if (ry + ROW < top || ry > bottom) continue;
            var c = list.get(i);
            boolean hot = phone.hit(x, ry, x + w, ry + ROW, () -> pick(c.number()));
            if (hot) skin.rowHover(g, x, ry, x + w, ry + ROW);
            skin.avatar(g, c.id(), c.name(), x + 6, ry + 3, 16, skin.page());
            Ui.text(g, Ui.clip(c.name(), w - 50), x + 27, ry + 7, skin.text());
            skin.check(g, x + w - 13, ry + 11, picked.contains(c.number()), hot);
            // The last row gets no separator.
            if (i < list.size() - 1) skin.separator(g, x + 27, ry + ROW - 1, x + w);
        }
        phone.unclip(g);
        scroll.bar(g, skin, x + w - 3, top, bottom - top);
    }

    private void make() {
        if (name.isBlank() || picked.isEmpty()) return;
        // Numbers are sent comma-joined in the order they were ticked, and the name is sent
        // trimmed.
        PhoneClient.act(ActionPacket.Op.GROUP_NEW, name.trim(), String.join(",", picked));
    }

    /** Only those still in the group. */
    private List<ChatPacket.Person> members() {
        List<ChatPacket.Person> out = new ArrayList<>();
        for (var p : PhoneClient.members) if (p.member()) out.add(p);
        return out;
    }

    private boolean changed() {
        String current = PhoneClient.title;
        // No rename is offered until the server has sent a title, and a blank name or one equal to
        // the title after trimming counts as unchanged.
        return current != null && !name.isBlank() && !name.trim().equals(current);
    }

    private void rename() {
        if (!changed()) return;
        PhoneClient.act(ActionPacket.Op.GROUP_RENAME, thread, name.trim());
        // Focus is dropped after sending so the box stops editing.
        phone.focus(null);
    }

    /**
     * The group's avatar, name and members.
     */
    private void info(GuiGraphics g) {
        var skin = skin();
        int top = header(g, tr("isaacphone.group.info").getString(), true);

        // The server's title wins; the thread's display name is only a fallback.
        String current = PhoneClient.title != null ? PhoneClient.title : PhoneClient.display(thread);
        // This runs once per page, the first frame a title exists. If the box is focused, the
        // title is not copied in, and because `filled` is still set it will not be copied in later
        // either.
        if (!filled && PhoneClient.title != null) {
            filled = true;
            if (!nameBox.m_93696_()) name(current);
        }

        int cx = x + w / 2;
        skin.groupAvatar(g, current, cx - 16, top + 2, 32, skin.page());

        boolean dirty = changed();
        // While the name differs, the field narrows to make room for the confirm tick.
        skin.field(g, x + 7, top + 40, x + w - (dirty ? 25 : 7), top + 56, nameBox.m_93696_());
        if (dirty) {
            boolean hot = phone.hit(x + w - 23, top + 40, x + w - 5, top + 56, this::rename);
            skin.check(g, x + w - 14, top + 48, true, hot);
        }

        List<ChatPacket.Person> others = members();
        // The count adds one for the local player, who is not in `others`.
        Ui.center(g, tr("isaacphone.chat.members", others.size() + 1), cx, top + 61, skin.dim());
        people(g, others, top + 73, y + h);
    }

    /** The roster, an add row while the group has room, and the leave row. */
    private void people(GuiGraphics g, List<ChatPacket.Person> others, int top, int bottom) {
        var skin = skin();
        // Rows are the player, the members, and either just leave or add plus leave. With a cap of
        // 5 and 3 others the group is not full: 3+3 = 6 rows, giving 6*22+4 = 136 pixels of
        // content.
        boolean full = others.size() + 1 >= PhoneClient.groupSize;
        int rows = others.size() + (full ? 2 : 3); // you, the members, and the one or two taps
        scroll.content = rows * ROW + 4;
        scroll.view = bottom - top;
        int ry = top - scroll.at();
        phone.clip(g, x, top, x + w, bottom);

        var self = Minecraft.m_91087_().f_91074_;
        // Without a local player the avatar gets a null id.
        UUID me = self == null ? null : self.m_20148_();
        boolean keep = false;

        // The player's own row is never removable, and its admin tag follows PhoneClient.owner.
        member(g, ry, PhoneClient.number, tr("isaacphone.event.you").getString(), me, PhoneClient.owner, false);
        ry += ROW;
        // Only the owner may remove members.
        for (var p : others) {
            keep |= member(g, ry, p.number(), PhoneClient.name(p.number(), p.label()),
                    p.id(), p.admin(), PhoneClient.owner);
            ry += ROW;
        }
        // Drop the pending confirm once its row is no longer hovered.
        if (!keep) removing = null;

        if (!full) {
            // Numbers already in the group.
            Set<String> taken = new HashSet<>();
            taken.add(PhoneClient.number);
            for (var p : others) taken.add(p.number());
            String group = thread;
            boolean hot = phone.hit(x, ry, x + w, ry + ROW,
                    () -> phone.push(new PickPage(phone, "isaacphone.group.add",
                            number -> PhoneClient.act(ActionPacket.Op.GROUP_ADD, group, number)) {
                        @Override
                        protected Set<String> taken() {return taken;}
                    }));
            if (hot) skin.rowHover(g, x, ry, x + w, ry + ROW);
            Ui.circle(g, x + 14, ry + 11, 8, 0x1F6C8CFF);
            Glyphs.PLUS.center(g, x + 14, ry + 11, 7, skin.accent());
            Ui.text(g, tr("isaacphone.group.add"), x + 27, ry + 7, skin.accent());
            skin.separator(g, x + 27, ry + ROW - 1, x + w);
            ry += ROW;
        }

        boolean hot = phone.hit(x, ry, x + w, ry + ROW, () -> {
            if (!leaving) {
                leaving = true;
                return;
            }
            PhoneClient.act(ActionPacket.Op.GROUP_LEAVE, thread);
            phone.pop(2); // past the thread as well
        });
        if (hot) skin.rowHover(g, x, ry, x + w, ry + ROW);
        if (!hot) leaving = false;
        Ui.text(g, tr(leaving ? "isaacphone.group.leave_sure" : "isaacphone.group.leave"), x + 12, ry + 7, skin.negative());
        phone.unclip(g);
        scroll.bar(g, skin, x + w - 3, top, bottom - top);
    }

    /** A roster row, returning true if it is the one whose remove chip is showing so the caller can keep it there. */
    private boolean member(GuiGraphics g, int ry, String number, String label, @Nullable UUID id, boolean owner, boolean removable) {
        var skin = skin();
        // A row counts as hovered only when it is removable, so the chip never shows for
        // non-owners or for the player's own row.
        boolean over = removable && phone.hover(x, ry, x + w, ry + ROW);
        skin.avatar(g, id, label, x + 6, ry + 3, 16, skin.page());

        Component tag = owner ? tr("isaacphone.group.admin") : null;
        boolean confirm = number.equals(removing);
        // The label leaves room for the chip while hovered, otherwise for the admin tag.
        Component chip = tr(confirm ? "isaacphone.chats.sure" : "isaacphone.group.remove");
        int x0 = x + w - 13 - font.m_92852_(chip);
        // When hovered, the label stops 4 pixels before the chip; otherwise it leaves room for the
        // admin tag plus a 6 pixel gap.
        int room = over ? x0 - x - 31 : w - 34 - (tag != null ? font.m_92852_(tag) + 6 : 0);
        Ui.text(g, Ui.clip(label, room), x + 27, ry + 7, skin.text());

        if (over) {
            // The first tap arms this number and the second sends the kick. Tapping another
            // member's chip just moves the pending remove to that member.
            boolean hot = phone.hit(x0, ry + 4, x + w - 5, ry + ROW - 4, () -> {
                if (number.equals(removing)) {
                    PhoneClient.act(ActionPacket.Op.GROUP_KICK, thread, number);
                    removing = null;
                } else removing = number;
            });
            skin.chip(g, x0, ry + 5, x + w - 5, ry + ROW - 5, confirm, hot);
            Ui.center(g, chip, (x0 + x + w - 5) / 2, ry + 7, skin.chipText(confirm));
        } else if (tag != null) {
            Ui.right(g, tag, x + w - 8, ry + 7, skin.dim());
        }
        skin.separator(g, x + 27, ry + ROW - 1, x + w);
        // The pending remove survives only while its own row stays hovered.
        return over && number.equals(removing);
    }

    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        // The wheel is always consumed, whichever view is showing.
        scroll.wheel(delta);
        return true;
    }

    @Override
    protected boolean key(int key, int scan, int mods) {
        if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER) return false;
        // Enter is consumed even when the guards in make or rename send nothing.
        if (creating()) make();
        else rename();
        return true;
    }
}
