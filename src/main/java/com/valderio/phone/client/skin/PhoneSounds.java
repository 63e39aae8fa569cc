package com.valderio.phone.client.skin;

import com.valderio.phone.client.Tones;

import net.minecraft.sounds.SoundEvents;

/** Every sound the phone plays, behind one interface: the phone code
 *  says what happened ("a text arrived"), the skin says how that
 *  should sound. */
public interface PhoneSounds {

    /** A ringtone. {@code which} picks the variant. */
    void ring(int which);

    /** How long one of this skin's rings takes. */
    int ringPeriod();

    /** The ringback tone, played on your own end while the other phone
     *  is still ringing. */
    void ringback();

    /** How long one ringback takes. */
    int ringbackPeriod();

    /** A text landed. */
    void message();

    /** A text bubble appeared in a conversation — the quiet one. */
    void bubble();

    /** Your text went out. */
    void sent();

    /** You got someone on the line. */
    void connected();

    /** The call ended. */
    void ended();

    /** A UI tap. */
    void tap();

    /** A keypad digit. */
    void key(int digit);

    /** A short beep. */
    default void beep() {
        // These defaults use only vanilla sounds, so a skin overrides just the ones it wants to
        // change.
        Tones.queue(0, SoundEvents.f_12170_.m_203334_(), Tones.semis(12), 0.4f);
    }

    /** Someone joined the group: a rising pair. */
    default void joined() {
        Tones.queue(0, SoundEvents.f_12216_.m_203334_(), Tones.semis(0), 0.35f);
        Tones.queue(3, SoundEvents.f_12216_.m_203334_(), Tones.semis(7), 0.35f);
    }

    /** Someone left. Down — see {@link #joined}. */
    default void left() {
        // The same two pitches as joined, in reverse order.
        Tones.queue(0, SoundEvents.f_12216_.m_203334_(), Tones.semis(7), 0.35f);
        Tones.queue(3, SoundEvents.f_12216_.m_203334_(), Tones.semis(0), 0.35f);
    }

    // --- the camera

    /** The shutter: two clicks with a hat in between. */
    default void shutter() {
        // These use raw pitch factors rather than Tones.semis. The first two clicks both start at
        // 0.
        Tones.queue(0, SoundEvents.f_12215_.m_203334_(), 1.9f, 0.55f);
        Tones.queue(0, SoundEvents.f_12490_.m_203334_(), 1.7f, 0.3f);
        Tones.queue(2, SoundEvents.f_12215_.m_203334_(), 1.45f, 0.45f);
    }

    /** One second of the countdown, at {@code seconds} left; the last
     *  one is higher. */
    default void countdown(int seconds) {
        // 1 and anything lower, including 0 and negatives, get the higher pitch: 19 semitones
        // instead of 12.
        Tones.queue(0, SoundEvents.f_12170_.m_203334_(),
                Tones.semis(seconds <= 1 ? 19 : 12), 0.3f);
    }

    /** The camera opened — a gentle click. */
    default void cameraOpen() {
        Tones.queue(0, SoundEvents.f_12215_.m_203334_(), 1.3f, 0.25f);
    }

    /** Someone reacted. */
    default void react() {
        Tones.queue(0, SoundEvents.f_12211_.m_203334_(), Tones.semis(7), 0.3f);
        Tones.queue(2, SoundEvents.f_12211_.m_203334_(), Tones.semis(12), 0.25f);
    }

    /** Translation key for the name of ringtone {@code which}. */
    default String ringtoneKey(int which) {
        // There is no range check: which 3 yields isaacphone.ringtone.3 whether or not that
        // ringtone exists.
        return "isaacphone.ringtone." + which;
    }
}
