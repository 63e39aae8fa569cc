/*
 * Maps each phone event to vanilla note block sounds through Tones. Ringtones hand one of three
 * fixed note patterns to Tones.melody, and the other events queue or play single notes whose pitch
 * comes from Tones.semis. The two period methods report how long one ring and one ringback take.
 */
package com.valderio.phone.client.skin;

import com.valderio.phone.client.Tones;

import net.minecraft.sounds.SoundEvents;

/** Sounds built from vanilla note block sounds. */
public class NoteSounds implements PhoneSounds {
    private static final int[][] BELL   = {{0,0}, {3,4}, {6,7}, {9,12}, {15,7}, {18,12}};
    private static final int[][] CHIME  = {{0,12}, {4,7}, {8,4}, {12,0}, {20,4}, {24,7}};
    private static final int[][] RETRO  = {{0,7}, {2,12}, {4,7}, {6,12}, {8,7}, {10,12},
                                     {18,7}, {20,12}, {22,7}, {24,12}};

    @Override
    public void ring(int which) {
        // Only 1 and 2 pick chime and retro, so 0, negative or larger values all fall through to
        // the bell.
        switch (which) {
            case 1  -> Tones.melody(CHIME, SoundEvents.f_12211_.m_203334_(), 0.7f);
            case 2  -> Tones.melody(RETRO, SoundEvents.f_12170_.m_203334_(), 0.45f);
            default -> Tones.melody(BELL,  SoundEvents.f_12210_.m_203334_(), 0.6f);
        }
    }

    @Override
    public int ringPeriod() { return 46; }

    @Override
    public void ringback() {
        // The same note is queued twice at the same pitch, and the second is quieter (0.3 against
        // 0.45).
        Tones.queue(0,  SoundEvents.f_12212_.m_203334_(), Tones.semis(-2), 0.45f);
        Tones.queue(2,  SoundEvents.f_12212_.m_203334_(), Tones.semis(-2), 0.3f);
    }

    @Override
    public int ringbackPeriod() { return 60; }

    @Override
    public void message() {
        Tones.queue(0, SoundEvents.f_12211_.m_203334_(), Tones.semis(7),  0.6f);
        Tones.queue(3, SoundEvents.f_12211_.m_203334_(), Tones.semis(12), 0.6f);
    }

    @Override
    public void bubble() {
        Tones.queue(0, SoundEvents.f_12211_.m_203334_(), Tones.semis(9), 0.35f);
    }

    @Override
    public void sent() {
        Tones.queue(0, SoundEvents.f_12218_.m_203334_(), Tones.semis(10), 0.3f);
    }

    @Override
    public void connected() {
        Tones.queue(0, SoundEvents.f_12211_.m_203334_(), Tones.semis(5), 0.5f);
        Tones.queue(3, SoundEvents.f_12211_.m_203334_(), Tones.semis(9), 0.5f);
    }

    @Override
    public void ended() {
        // The semitone steps fall 5, 0, -3, reversing the rising 5, 9 of connected.
        Tones.queue(0, SoundEvents.f_12170_.m_203334_(), Tones.semis(5),  0.35f);
        Tones.queue(4, SoundEvents.f_12170_.m_203334_(), Tones.semis(0),  0.35f);
        Tones.queue(8, SoundEvents.f_12170_.m_203334_(), Tones.semis(-3), 0.35f);
    }

    @Override
    public void tap() {
        Tones.play(SoundEvents.f_12215_.m_203334_(), Tones.semis(12), 0.2f);
    }

    @Override
    public void key(int digit) {
        // Each digit gets its own pitch, digit minus two semitones: 0 plays at -2 and 9 at 7.
        Tones.play(SoundEvents.f_12170_.m_203334_(), Tones.semis(digit - 2), 0.25f);
    }
}
