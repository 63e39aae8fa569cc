package com.valderio.phone.client;

import com.valderio.phone.voice.Voice;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.lwjgl.openal.AL10;

import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.AddonLoaderScope;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.audio.device.source.AlSource;
import su.plo.voice.api.client.audio.source.ClientAudioSource;
import su.plo.voice.api.client.event.audio.device.source.AlSourceUpdateParamEvent;
import su.plo.voice.api.client.event.audio.source.AudioSourceInitializedEvent;
import su.plo.voice.api.client.event.audio.source.AudioSourceWriteEvent;
import su.plo.voice.api.event.EventSubscribe;
import su.plo.voice.proto.data.audio.line.SourceLine;
import su.plo.voice.proto.data.audio.source.DirectSourceInfo;
import su.plo.voice.proto.data.audio.source.SourceInfo;

/**
 * PlasmoVoice addon for the phone's source line: every source on that line is shaped by
 * {@link CallSound}, and its OpenAL position is replaced with the one {@link CallSound#place}
 * gives, relative to the listener.
 */
@Addon(id="pv-addon-isaacphone-sound", name="Isaac Phone",
       version="1.12.0", authors="Example Author", scope=AddonLoaderScope.CLIENT)
public final class PlasmoSound implements AddonInitializer {

    /** Weak: a released handle must never be kept alive by this registry. */
    private final Map<AlSource, Integer> kinds = Collections.synchronizedMap(new WeakHashMap<>());

    @InjectPlasmoVoice private PlasmoVoiceClient voice;

    /** Registers the addon with Plasmo's addon loader. */
    public static void load() {
        PlasmoVoiceClient.getAddonsLoader().load(new PlasmoSound());
    }

    @Override public void onAddonInitialize() {}

    @Override public void onAddonShutdown() {
        kinds.clear();
    }

    @EventSubscribe public void onStart(AudioSourceInitializedEvent event) {
        remember(event.getSource());
    }

    @EventSubscribe public void onWrite(final AudioSourceWriteEvent event) {
        int kind = remember(event.getSource());
        if (kind == 0) return;
        SourceInfo info = event.getSource().getSourceInfo();
        // Direct sources may carry the sending player; others have no sender.
        UUID sender = info instanceof DirectSourceInfo direct && direct.getSender() != null
                ? direct.getSender().getId() : null;
        CallSound.shape(info.getId(), sender, event.getSamples(), event.getSource().getSource().getChannels(), kind);
    }

    @EventSubscribe public void onParam(final AlSourceUpdateParamEvent event) {
        if (event.getParam() != AL10.AL_POSITION && event.getParam() != AL10.AL_SOURCE_RELATIVE) return;
        Integer kind = kinds.get(event.getSource());
        float[] at = kind == null ? null : CallSound.place(kind);
        if (at == null) return;
        event.setCancelled(true);
        int source = (int) event.getSource().getPointer();
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        AL10.alSource3f(source, AL10.AL_POSITION, at[0], at[1], at[2]);
    }

    /** Tracks {@code source} when it plays on the isaac-phone line; returns its kind, 0 if it isn't ours. */
    private int remember(ClientAudioSource<?> source) {
        SourceInfo info = source.getSourceInfo();
        boolean ours = voice.getSourceLineManager().getLineByName("isaacphone")
                .map(SourceLine::getId).filter(info.getLineId()::equals).isPresent();
        if (!ours) return 0;
        // 1: direct with sender, 3: direct without sender, 2: any other source
        int kind = info instanceof DirectSourceInfo direct
                ? (direct.getSender() != null ? Voice.CALL : Voice.CLIP) : Voice.AROUND;
        kinds.put(source.getSource(), kind);
        return kind;
    }
}
