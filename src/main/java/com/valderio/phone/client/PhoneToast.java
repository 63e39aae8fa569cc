package com.valderio.phone.client;

import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.client.skin.Skins;
import com.valderio.phone.client.ui.Glyph;
import com.valderio.phone.client.ui.PhoneScreen;
import com.valderio.phone.client.ui.Ui;
import com.valderio.phone.server.Calls;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The phone's toasts: one banner for a new message, an incoming call, a bird, a news flash and an
 * app alert, drawn with the current skin.
 */
public final class PhoneToast implements Toast {
	/** Token of the ringing toast, so only one is shown at a time. */
	private static final Object RINGING = new Object();

	/**
	 * The toast's width. Text is clipped to 110, 120 and 132 so it ends before the right edge and,
	 * for calls, before the accept button at 156.
	 */
	private static final int WIDTH = 172;
	private static final int TEXT = 0;
	private static final int CALL = 1;
	private static final int BIRD = 2;
	private static final int NEWS = 3;
	private static final int APP = 4;

	private final int kind;
	private final String title;
	private final String text;
	private final @Nullable UUID id;
	private final int photo;
	private @Nullable Glyph glyph;
	private int color;

	private PhoneToast(int kind, String title, String text, @Nullable UUID id, int photo) {
		this.kind = kind;
		this.title = title;
		this.text = text;
		this.id = id;
		this.photo = photo;
	}

	/** An app's banner — {@code title} is the app's name, {@code text} what just happened. */
	public static void app(Glyph glyph, int color, String title, String text) {
		PhoneToast toast = new PhoneToast(APP, title, text, null, 0);
		toast.glyph = glyph;
		toast.color = color;
		Minecraft.m_91087_().m_91300_().m_94922_(toast);
	}

	/** A message alert. */
	public static void message(String from, String text, @Nullable UUID id) {
		Minecraft.m_91087_().m_91300_().m_94922_(new PhoneToast(TEXT, from, text, id, 0));
	}

	/** A new voicemail — a message alert whose body names the voicemail. */
	public static void voicemail(String from, @Nullable UUID id) {
		Minecraft.m_91087_().m_91300_().m_94922_(new PhoneToast(TEXT, from, Skins.current().tr("isaacphone.voicemail.new").getString(), id, 0));
	}

	/** A new bird, its photo on the avatar. */
	public static void bird(String title, String text, int photo) {
		Minecraft.m_91087_().m_91300_().m_94922_(new PhoneToast(BIRD, title, text, null, photo));
	}

	/** A news flash. */
	public static void news(String from, String text) {
		Minecraft.m_91087_().m_91300_().m_94922_(new PhoneToast(NEWS, from, text, null, 0));
	}

	/** The ringing call's toast, shown while the call rings; added only once. */
	public static void ringing() {
		ToastComponent toasts = Minecraft.m_91087_().m_91300_();
		// The ringing toast's token is RINGING, so while one is queued or shown, further calls add
		// nothing.
		if (toasts.m_94926_(PhoneToast.class, RINGING) == null) toasts.m_94922_(new PhoneToast(CALL, "", "", null, 0));
	}

	@Override
	public Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long time) {
		PhoneSkin skin = Skins.current();
		skin.toast(g, WIDTH, 32);
		int bg = skin.toastBackground();
		if (kind == CALL) {
			PhoneClient.CallView view = PhoneClient.call;
			String name = view.title() != null ? view.title() : PhoneClient.name(view.number(), view.label());
			// With no number, the avatar is drawn with an empty name.
			skin.threadAvatar(g, view.number(), view.id(), view.number().isEmpty() ? "" : name, 6, 6, 20, bg);
			Ui.text(g, Ui.clip(name, 110), 32, 6, skin.toastText());
			Component hint = skin.tr("isaacphone.toast.answer", Keys.OPEN.m_90863_());
			Ui.text(g, hint, 32, 18, skin.toastDim());
			// The accept button pulses.
			float pulse = (float)(Math.sin(time / 180D) * 0.5D + 0.5D);
			// pulse runs from 0 to 1 with a period of about 1.13 s (2π × 180 ms). The halo grows
			// from radius 9 to 10.5 and its alpha from 0.35 to 0.55.
			Ui.circle(g, 156, 16, 9 + pulse * 1.5F, Ui.alpha(skin.positive(), 0.35F + pulse * 0.2F));
			skin.button(g, 156, 16, 8, PhoneSkin.Button.ACCEPT, false);
			boolean open = Minecraft.m_91087_().f_91080_ instanceof PhoneScreen;
			// The toast hides once the call stops being incoming or the phone screen is open;
			// after that, ringing() can add a new one.
			return view.state() == Calls.State.INCOMING && !open ? Visibility.SHOW : Visibility.HIDE;
		}
		// Icon precedence: bird photo, news icon, app glyph, contact avatar, then the messages
		// icon. An app banner without a glyph gets the messages icon, because its id is always
		// null.
		if (kind == BIRD) skin.birdAvatar(g, photo, title, 6, 6, 20, bg);
		else if (kind == NEWS) skin.newsIcon(g, 16, 16, 20);
		else if (kind == APP && glyph != null) skin.appIcon(g, 16, 16, 20, color, glyph);
		else if (id != null) skin.avatar(g, id, title, 6, 6, 20, bg);
		else skin.toastIcon(g, PhoneSkin.App.MESSAGES, 16, 16);
		Ui.text(g, Ui.bold(Ui.clip(title, 120)), 32, 6, skin.toastText());
		Ui.text(g, Ui.clip(text, 132), 32, 18, skin.toastDim());
		// A news flash and an app banner stay longer than a message.
		return time >= (kind == NEWS || kind == APP ? 8000 : 5000) ? Visibility.HIDE : Visibility.SHOW;
	}

	@Override
	public Object m_7283_() {
		// Calls share RINGING so ringing() can find them; the others use Toast.f_94894_.
		return kind == CALL ? RINGING : Toast.f_94894_;
	}

	@Override
	public int m_7828_() {
		return WIDTH;
	}
}
