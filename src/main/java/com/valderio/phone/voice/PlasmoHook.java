package com.valderio.phone.voice;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.client.PlasmoSound;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import su.plo.voice.api.server.PlasmoVoiceServer;

/**
 * Loads the Plasmo Voice addons. Only called when Plasmo Voice is installed, so no other class has
 * to touch a Plasmo type and the mod runs without it.
 */
public final class PlasmoHook {

    private PlasmoHook() {}

    /**
     * Hands the server addon to Plasmo Voice on both sides (an integrated server needs it too), and
     * the client addon on the client only: the client API and OpenAL are missing on a dedicated
     * server.
     */
    public static void load() {
        try {
            PlasmoVoiceServer.getAddonsLoader().load(new PhoneAddon());
            // The inner method reference is only linked on the client.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> PlasmoSound::load);
        } catch (LinkageError e) {
            // A Plasmo Voice whose API differs costs the voice calls, not the game.
            IsaacPhone.LOG.warn("Plasmo Voice could not be hooked; calls stay silent", e);
        }
    }
}
