package com.valderio.phone.client.ui;

import com.valderio.phone.Numbers;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.client.Tones;
import com.valderio.phone.client.skin.Dialer;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.HelloPacket;
import com.valderio.phone.net.SyncPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Calls: Recents, Contacts, Keypad and Voicemail, over a tab bar. */
public class CallsPage extends Page implements Dialer.Dial {

	/**
	 * These values double as indexes into TITLES, scroll and the tab icons, so their order must
	 * match.
	 */
	public static final int RECENTS = 0;
	public static final int CONTACTS = 1;
	public static final int KEYPAD = 2;
	public static final int VOICEMAIL = 3;

	private static final String[] TITLES = {
		"isaacphone.tab.recents", "isaacphone.tab.contacts", "isaacphone.tab.keypad",
		"isaacphone.tab.voicemail"
	};
	private static final String KEYS = "123456789*0#";

	/** One entry in the combined contacts list: a section header or a contact. */
	private record Row(int kind, String number, String name, @Nullable UUID id, boolean online) {
	}

	private int tab;
	private final Scroll[] scroll = {new Scroll(), new Scroll(), new Scroll(), new Scroll()};
	private String dialed = "";
	private int armed = -1;   // voicemail row awaiting a confirming second click
	/** The service an official call is being dialed as; null is a plain call. */
	private @Nullable HelloPacket.Service as;

	public CallsPage(PhoneScreen phone, int tab) {
		super(phone);
		this.tab = tab;
	}

	@Override
	protected void shown() {
		if (tab == RECENTS) seen();
	}

	/** Opening Recents means the missed calls were seen: reset the count and tell the server. */
	private void seen() {
		// Nothing is sent when the count is already zero, so reopening Recents does not repeat the
		// packet.
		if (PhoneClient.missed == 0) return;
		PhoneClient.missed = 0;
		PhoneClient.act(ActionPacket.Op.SEEN);
	}

	/** Switch tabs, clearing any armed delete and clearing the missed on Recents. */
	private void open(int next) {
		this.tab = next;
		this.armed = -1;
		if (tab == RECENTS) seen();
	}

	private void call(String number) {
		// Empty numbers are ignored, so no call page is pushed.
		if (number.isEmpty()) return;
		PhoneClient.dial(number);
		phone.push(new CallPage(phone));
	}

	// --- Keypad ---

	@Override
	public String digits() {
		return dialed;
	}

	@Override
	public void press(char c) {
		// The keypad holds at most 13 characters, and further presses are ignored.
		if (dialed.length() >= 13) return;
		dialed = dialed + c;
		// Both * and # play tone 11; digits play their own value.
		Tones.key(Character.isDigit(c) ? c - '0' : 11);
	}

	@Override
	public void erase() {
		if (!dialed.isEmpty()) dialed = dialed.substring(0, dialed.length() - 1);
	}

	@Override
	public void call() {
		// The raw input is dialed, but only when some dialable characters survive cleaning.
		if (Numbers.clean(dialed).isEmpty()) return;
		PhoneClient.dial(dialed, as);
		phone.push(new CallPage(phone));
	}

	/** Dial as {@code service}, or {@code null} for a plain personal call. */
	public CallsPage as(@Nullable HelloPacket.Service service) {
		this.as = service;
		return this;
	}

	/** The service after {@code as} in the staffed list, cycling back to plain personal. */
	private @Nullable HelloPacket.Service next(List<HelloPacket.Service> staffed) {
		// When as is null or no longer staffed, indexOf gives -1, so the cycle starts at the first
		// service. For example, with staffed [A, B] and as = B, at = 1 and 2 < 2 fails, so the
		// next choice is a plain call.
		int at = as == null ? -1 : staffed.indexOf(as);
		return at + 1 < staffed.size() ? staffed.get(at + 1) : null;
	}

	/** The number of tabs shown: Voicemail unless it is off and has never held anything. */
	private int tabs() {
		return PhoneClient.voicemail || !PhoneClient.voicemails.isEmpty() ? 4 : 3;
	}

	// --- Render ---

	@Override
	protected void render(GuiGraphics g, int mx, int my, float pt) {
		// The server can switch Voicemail off (or empty) while a tab is open: fall back to Recents.
		if (tab >= tabs()) tab = RECENTS;
		List<HelloPacket.Service> staffed = PhoneClient.staffed();
		as = PhoneClient.staffed(as);

		// The dial as a service swaps the title and gives the keypad a selector button.
		boolean official = tab == KEYPAD && as != null;
		String shown = official ? tr("isaacphone.keypad.as", as.name()).getString() : tr(TITLES[tab]).getString();
		int top = header(g, shown, true);
		if (tab == CONTACTS) action(g, Glyphs.PLUS, 9f,
				() -> phone.push(new EditContactPage(phone, "", "", true)));

		if (tab == KEYPAD && !staffed.isEmpty()) {
			// The top-right 24 px cycles through the staffed services and then back to a plain
			// call.
			boolean hot = phone.hit(x + w - 24, y, x + w, y + 20, () -> as = next(staffed));
			if (official) skin().serviceAvatar(g, x + w - 19, y + 3, 14, skin().page());
			else skin().icon(g, Glyphs.SIREN, x + w - 12, y + 10, 9f, hot);
		}

		// The bottom 28 px are kept for the tab bar.
		int bottom = y + h - 28;   // tab bar above
		switch (tab) {
			case CONTACTS -> contacts(g, top, bottom);
			case KEYPAD -> skin().dialer().render(g, phone, skin(), this, x, top, w, bottom);
			case VOICEMAIL -> voicemails(g, top, bottom);
			default -> recents(g, top, bottom);
		}
		tabs(g, bottom);
	}

	private void recents(GuiGraphics g, int top, int bottom) {
		PhoneSkin skin = skin();
		List<SyncPacket.Recent> list = PhoneClient.recents;
		if (list.isEmpty()) {
			empty(g, Glyphs.CLOCK, "isaacphone.recents.empty", top, bottom);
			return;
		}

		Scroll s = scroll[RECENTS];
		final int rowH = 26, lead = 29, trail = 18;
		s.content = list.size() * rowH;
		s.view = bottom - top;
		int off = s.at();

		phone.clip(g, x, top, x + w, bottom);
		for (int i = 0; i < list.size(); i++) {
			int ry = top + i * rowH - off;
			// Rows wholly above or below the visible band are skipped.
			if (ry + rowH < top || ry > bottom) continue;
			SyncPacket.Recent r = list.get(i);
			String name = PhoneClient.name(r.number(), r.label());
			boolean known = !r.number().isEmpty();
			boolean group = r.number().startsWith("g");   // a group number: no contact card
			// Kinds 2 and 3 are the missed and declined outcomes below, so their names are drawn
			// in the negative colour.
			boolean bad = r.kind() == PhoneData.MISSED || r.kind() == PhoneData.DECLINED;

			int info = x + w - trail;   // left edge of the card arrow
			// Groups and service lines have no contact card to open.
			boolean details = known && !group && PhoneClient.serviceName(r.number()) == null;
			boolean hotInfo = details && phone.hit(info, ry, x + w, ry + rowH,
				() -> phone.push(new ContactPage(phone, r.number())));
			// With a card arrow, the call area stops at its left edge, so a tap on the arrow opens
			// the contact and does not also dial.
			boolean hot = known && phone.hit(x, ry, details ? info : x + w, ry + rowH,
				() -> call(r.number()));
			if (hot) skin.rowHover(g, x, ry, x + w, ry + rowH);

			if (PhoneClient.serviceName(r.number()) != null) {
				service(g, x + 15, ry + rowH / 2f);
			} else {
				skin.threadAvatar(g, r.number(), r.id(), known ? name : "", x + 6, ry + 4, 18, skin.page());
			}

			// Time sits right-aligned before the card arrow; the name is clipped to fit beside it.
			Component when = Component.m_237113_(Ui.brief(r.time()));
			// The name gets the width left after the lead, a 7 px gap and the rendered time.
			Ui.text(g, Ui.clip(name, info - x - lead - 7 - font.m_92852_(when)), x + lead, ry + 4,
				bad ? skin.negative() : skin.text());
			Ui.right(g, when, info - 1, ry + 4, skin.dim());

			// Direction arrow, then the duration or the call outcome.
			Glyph arrow = r.kind() == PhoneData.OUT ? Glyphs.OUT : Glyphs.IN;
			arrow.draw(g, x + lead, ry + 15, 6, skin.dim());
			// Any call with a duration shows that duration; the outcome word appears only for
			// zero-second calls.
			String detail = r.seconds() > 0 ? Ui.duration(r.seconds()) : tr("isaacphone.recents." + switch (r.kind()) {
				case PhoneData.OUT -> "out";
				case PhoneData.IN -> "in";
				case PhoneData.DECLINED -> "declined";
				default -> "missed";
			}).getString();
			Ui.text(g, Ui.clip(detail, info - x - lead - 11), x + lead + 9, ry + 14, skin.dim());

			if (details) {
				Glyphs.NEXT.draw(g, info + 6, ry + 8, 9, hotInfo ? skin.text() : skin.faint());
			}

			// The last row gets no separator.
			if (i < list.size() - 1) skin.separator(g, x + lead, ry + rowH - 1, x + w);
		}
		phone.unclip(g);
		s.bar(g, skin, x + w - 3, top, bottom - top);
	}

	/** A service chip: the siren on a red tile. */
	private void service(GuiGraphics g, float cx, float cy) {
		skin().settingIcon(g, Glyphs.SIREN, 0xFFFF4D5E, cx, cy);
	}

	/** The contacts list as one flat run: owned number, then Services, Favorites, Saved and Online sections. */
	private List<Row> contactRows() {
		// Row kinds are 0 owned number, 1 section header, 2 contact, 3 empty hint, 4 service line
		// and 5 favorite. The owned-number card is always the first row.
		List<Row> rows = new ArrayList<>();
		rows.add(new Row(0, PhoneClient.number, "", null, false));   // the owned number

		if (!PhoneClient.services.isEmpty()) {
			rows.add(new Row(1, "", tr("isaacphone.contacts.services").getString(), null, false));
			for (HelloPacket.Service s : PhoneClient.services)
				rows.add(new Row(4, s.number(), s.name(), null, false));
		}

		// Favorite contacts surface at the top; Saved below keeps every contact, favorite or not.
		List<SyncPacket.Contact> stars = new ArrayList<>();
		for (SyncPacket.Contact c : PhoneClient.contacts)
			if (PhoneClient.favorites.contains(c.number())) stars.add(c);
		if (!stars.isEmpty()) {
			rows.add(new Row(1, "", tr("isaacphone.contacts.favorites").getString(), null, false));
			for (SyncPacket.Contact c : stars)
				rows.add(new Row(5, c.number(), c.name(), c.id(), PhoneClient.online(c.id())));
		}
		rows.add(new Row(1, "", tr("isaacphone.contacts.saved").getString(), null, false));
		// The Saved header always appears, so an empty contact list gets a hint row under it.
		if (PhoneClient.contacts.isEmpty()) rows.add(new Row(3, "", "", null, false));
		for (SyncPacket.Contact c : PhoneClient.contacts)
			rows.add(new Row(2, c.number(), c.name(), c.id(), PhoneClient.online(c.id())));

		// People online who aren't saved as contacts.
		List<SyncPacket.Person> others = new ArrayList<>();
		for (SyncPacket.Person p : PhoneClient.people)
			if (!PhoneClient.saved(p.number())) others.add(p);
		if (!others.isEmpty()) {
			rows.add(new Row(1, "", tr("isaacphone.contacts.online").getString(), null, false));
			for (SyncPacket.Person p : others)
				rows.add(new Row(2, p.number(), p.name(), p.id(), true));
		}
		return rows;
	}

	/**
	 * These heights must match the offsets drawRow uses. The scroll content is their sum; for
	 * example, with no services, favorites or contacts, that is 34 + 16 + 18 = 68.
	 */
	private static int height(Row row) {
		return switch (row.kind()) {
			case 0 -> 34;   // the owned-number card
			case 3 -> 18;   // the empty hint
			case 1 -> 16;   // a section header
			default -> 22;  // a contact
		};
	}

	private void contacts(GuiGraphics g, int top, int bottom) {
		List<Row> rows = contactRows();

		Scroll s = scroll[CONTACTS];
		int total = 0;
		for (Row row : rows) total += height(row);
		s.content = total;
		s.view = bottom - top;
		// Rows differ in height, so each top is found by walking from the scroll offset rather
		// than by multiplying an index.
		int ry = top - s.at();   // walk the rows, which differ in height

		phone.clip(g, x, top, x + w, bottom);
		for (Row row : rows) {
			int rh = height(row);
			// Rows only partly inside the clip are still drawn; only rows fully outside are
			// skipped.
			if (ry + rh >= top && ry <= bottom) drawRow(g, row, ry, rh);
			ry += rh;
		}
		phone.unclip(g);
		s.bar(g, skin(), x + w - 3, top, bottom - top);
	}

	private void drawRow(GuiGraphics g, Row row, int ry, int rh) {
		PhoneSkin skin = skin();
		switch (row.kind()) {
			case 0 -> {   // owned number: tap to copy
				boolean hot = phone.hit(x + 6, ry + 4, x + w - 6, ry + 30, () -> {
					Minecraft.m_91087_().f_91068_
						.m_90911_(Numbers.pretty(PhoneClient.number));
					phone.notice(tr("isaacphone.notice.copied"));
				});
				skin.panel(g, x + 6, ry + 4, x + w - 6, ry + 30, 8f, hot);
				Ui.text(g, tr("isaacphone.contacts.mine"), x + 12, ry + 7, skin.dim());
				Ui.text(g, Ui.bold(Numbers.pretty(row.number())), x + 12, ry + 18, skin.text());
			}
			case 1 -> Ui.text(g, row.name(), x + 8, ry + 6, skin.dim());   // section header
			case 3 -> Ui.text(g, tr("isaacphone.contacts.empty"), x + 8, ry + 5, skin.faint());
			case 4 -> {   // a service line
				boolean hot = phone.hit(x, ry, x + w, ry + rh, () -> call(row.number()));
				if (hot) skin.rowHover(g, x, ry, x + w, ry + rh);
				service(g, x + 14, ry + 11);
				Ui.text(g, Ui.clip(row.name(), w - 60), x + 27, ry + 7, skin.text());
				Ui.right(g, Component.m_237113_(row.number()), x + w - 8, ry + 7, skin.dim());
				skin.separator(g, x + 27, ry + rh - 1, x + w);
			}
			case 5 -> {   // a favorite: tap to call
				boolean hot = phone.hit(x, ry, x + w, ry + rh, () -> call(row.number()));
				if (hot) skin.rowHover(g, x, ry, x + w, ry + rh);
				skin.avatar(g, row.id(), row.name(), x + 6, ry + 3, 16, skin.page());
				if (row.online()) skin.online(g, x + 20, ry + 17, 2, skin.page());
				Ui.text(g, Ui.clip(row.name(), w - 46), x + 27, ry + 7, skin.text());
				Glyphs.PHONE.center(g, x + w - 12, ry + 11, 8, hot ? skin.text() : skin.positive());
				skin.separator(g, x + 27, ry + rh - 1, x + w);
			}
			default -> {   // a contact, saved or not
				boolean hot = phone.hit(x, ry, x + w, ry + rh, () -> phone.push(new ContactPage(phone, row.number())));
				int bg = skin.page();
				if (hot) skin.rowHover(g, x, ry, x + w, ry + rh);
				skin.avatar(g, row.id(), row.name(), x + 6, ry + 3, 16, bg);
				if (row.online()) skin.online(g, x + 20, ry + 17, 2, bg);
				Ui.text(g, Ui.clip(row.name(), w - 34), x + 27, ry + 7, skin.text());
				skin.separator(g, x + 27, ry + rh - 1, x + w);
			}
		}
	}

	private void voicemails(GuiGraphics g, int top, int bottom) {
		PhoneSkin skin = skin();
		List<SyncPacket.Voicemail> list = PhoneClient.voicemails;
		if (list.isEmpty()) {
			empty(g, Glyphs.VOICEMAIL, "isaacphone.voicemail.empty", top, bottom);
			return;
		}

		Scroll s = scroll[VOICEMAIL];
		final int rowH = 30, lead = 31, trail = 24;
		s.content = list.size() * rowH;
		s.view = bottom - top;
		int off = s.at();

		boolean anyHover = false;
		phone.clip(g, x, top, x + w, bottom);
		for (int i = 0; i < list.size(); i++) {
			int ry = top + i * rowH - off;
			if (ry + rowH < top || ry > bottom) continue;
			SyncPacket.Voicemail v = list.get(i);
			String name = PhoneClient.name(v.number(), v.label());
			boolean playing = PhoneClient.playing == v.id();
			boolean over = phone.hover(x, ry, x + w, ry + rowH);
			// This is set only when the pointer is over the armed row. Hovering any other row
			// still lets the disarm below run.
			anyHover |= over && armed == v.id();

			// The trash shows only while the row is hovered, so the play area stops short of it then.
			int del = x + w - trail;
			// The play area shrinks only on the hovered row, where the trash is drawn.
			boolean hot = phone.hit(x, ry, over ? del : x + w, ry + rowH,
				() -> PhoneClient.play(v));
			if (hot || playing) skin.rowHover(g, x, ry, x + w, ry + rowH);

			// A row with no number passes an empty name to the avatar.
			skin.avatar(g, v.uuid(), v.number().isEmpty() ? "" : name, x + 6, ry + 5, 20, skin.page());

			if (!v.heard()) Ui.circle(g, x + 4, ry + 15, 1.8f, skin.accent());
			Ui.text(g, Ui.clip(name, w - 60), x + lead, ry + 5, v.heard() ? skin.text() : skin.accent());

			// Duration sits right-aligned before the play/trash glyph.
			Component length = Component.m_237113_(Ui.duration(Math.max(1, v.millis() / 1000)));
			Ui.text(g, Ui.clip(Ui.when(v.time()).getString(), w - 64 - font.m_92852_(length)),
				x + lead, ry + 16, skin.dim());
			Ui.right(g, length, x + w - 27, ry + 16, skin.dim());

			if (playing) {   // progress: elapsed since playback started, capped at the clip
				// Progress is elapsed time over clip length, capped at 1, and the clip length is
				// floored at 1 ms so an empty clip cannot divide by zero. For example, 1500 ms
				// into a 3000 ms clip gives t = 0.5, filling half of the w - 61 track (x + 31 to x
				// + w - 30).
				float t = Math.min(1f, (float) (Util.m_137550_() - PhoneClient.playedAt) / Math.max(1, v.millis()));
				Ui.round(g, x + lead, ry + rowH - 4, x + w - 30, ry + rowH - 2.5f, 0.75f, skin.line());
				Ui.round(g, x + lead, ry + rowH - 4, x + lead + (w - 61) * t,
					ry + rowH - 2.5f, 0.75f, skin.accent());
			}

			// Resting rows show play/pause; a hovered row shows the trash instead.
			if (over) {
				boolean confirm = armed == v.id();
				// The first click arms the row and a second click on the same row sends the
				// delete. Clicking another row's trash moves the arming to that row instead of
				// deleting.
				boolean hotDel = phone.hit(del, ry + 5, x + w - 4, ry + rowH - 5, () -> {
					if (armed == v.id()) {   // second click deletes
						PhoneClient.act(ActionPacket.Op.VM_DELETE, String.valueOf(v.id()));
						armed = -1;
					} else {
						armed = v.id();
					}
				});
				skin.chip(g, del, ry + 7, x + w - 5, ry + rowH - 7, confirm, hotDel);
				Glyphs.TRASH.center(g, (del + x + w - 5) / 2f, ry + rowH / 2f, 8,
					skin.chipText(confirm));
			} else {
				(playing ? Glyphs.PAUSE : Glyphs.PLAY).center(g, x + w - 14, ry + rowH / 2f, 8, skin.accent());
			}
			if (i < list.size() - 1) skin.separator(g, x + lead, ry + rowH - 1, x + w);
		}
		phone.unclip(g);
		// Disarm a delete that was never confirmed once the pointer leaves its row.
		if (!anyHover) armed = -1;
		s.bar(g, skin, x + w - 3, top, bottom - top);
	}

	private void tabs(GuiGraphics g, int top) {
		PhoneSkin skin = skin();
		skin.tabBar(g, x, top, x + w, y + h);
		Glyph[] icons = {Glyphs.CLOCK, Glyphs.PERSON, Glyphs.KEYPAD, Glyphs.VOICEMAIL};
		// Voicemail is shown only when it is on or holds messages.
		int count = tabs();
		// For example, w = 120 with four tabs gives 30 px cells, so labels are dropped once any
		// label, scaled by 0.8, is wider than 27 px.
		float cell = (float) w / count;
		// Drop all labels when any one is too wide for its cell.
		boolean labels = true;
		for (int i = 0; i < count; i++)
			if (font.m_92852_(tr(TITLES[i])) * 0.8f > cell - 3) labels = false;
		// Without labels the icon sits lower, so the badge moves down with it.
		int badge = top + (labels ? 5 : 8);
		for (int i = 0; i < count; i++) {
			float cx = x + cell * (i + 0.5f);
			// The lambda needs a fixed copy, because i changes as the loop runs.
			int index = i;
			boolean hot = phone.hit(Math.round(x + cell * i), top + 1, Math.round(x + cell * (i + 1)), y + h,
				() -> open(index));
			skin.tab(g, icons[i], labels ? tr(TITLES[i]) : Component.m_237119_(),
				cx, top, Math.round(cell), i == tab, hot);
			if (i == RECENTS && PhoneClient.missed > 0)
				skin.badge(g, cx + 8, badge, PhoneClient.missed, false);
			if (i == VOICEMAIL && PhoneClient.unheard() > 0)
				skin.badge(g, cx + 8, badge, PhoneClient.unheard(), false);
		}
	}

	// --- Input ---

	@Override
	protected boolean scrolled(double mx, double my, double delta) {
		if (tab == KEYPAD) return false;   // the keypad does not scroll
		// Each list tab keeps its own scroll position, which persists across tab switches.
		scroll[tab].wheel(delta);
		return true;
	}

	@Override
	protected boolean key(int key, int scan, int mods) {
		if (tab != KEYPAD) return false;
		if (key == 259) {   // backspace
			erase();
			return true;
		}
		if (key == 257 || key == 335) {   // enter, keypad enter
			call();
			return true;
		}
		return false;
	}

	@Override
	protected boolean typed(char c) {
		// Only keypad characters are taken from the keyboard, and press still applies the length
		// cap.
		if (tab != KEYPAD || KEYS.indexOf(c) < 0) return false;
		press(c);
		return true;
	}
}
