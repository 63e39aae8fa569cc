package com.valderio.phone.client;

import com.valderio.phone.voice.SimpleVoice;

import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.OpenALSoundEvent;

import org.lwjgl.openal.AL10;

/** Simple Voice Chat hooks: receive-time shaping through {@link CallSound} and OpenAL placement
 *  of relative sources at the position {@link CallSound#place} gives. */
public final class SvcSound {
    private SvcSound() {}

    public static void heard(ClientReceiveSoundEvent event) {
        int kind = SimpleVoice.kind(event.getId());
        short[] audio = event.getRawAudio();
        if (kind == 0 || audio == null) return;
        // Received audio is mono; the channel id also serves as the subject.
        if (CallSound.shape(event.getId(), event.getId(), audio, 1, kind)) event.setRawAudio(audio);
    }

    public static void placed(OpenALSoundEvent event) {
        if (event.getPosition() != null) return;
        float[] at = CallSound.place(SimpleVoice.kind(event.getChannelId()));
        int source = event.getSource();
        if (at == null || AL10.alGetSourcei(source, AL10.AL_SOURCE_RELATIVE) != AL10.AL_TRUE) return;
        AL10.alSource3f(source, AL10.AL_POSITION, at[0], at[1], at[2]);
    }
}
