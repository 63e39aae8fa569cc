/*
 * Bridges phone calls onto a Plasmo Voice server source line. onAddonInitialize builds the line,
 * using the bundled icon if present, and registers this object as Voice's backend; onAddonShutdown
 * removes every source and unregisters the line. When a player speaks in proximity mode, onSpeak
 * hands the decrypted frame to Voice.heard, asks Voice.route for targets, and relays the frame
 * through one direct source per speaker-listener pair and one entity source per speaker-anchor
 * pair. These sources are created lazily, cached in concurrent maps, and closed per activation by
 * onSpeakEnd. Separately, play and stop stream frames to a listener through a per-listener
 * playback source.
 */
package com.valderio.phone.voice;

import com.valderio.phone.IsaacPhone;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.AddonLoaderScope;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.event.EventSubscribe;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.capture.PlayerActivationInfo;
import su.plo.voice.api.server.audio.line.BaseServerSourceLine;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerEntitySource;
import su.plo.voice.api.server.event.audio.capture.PlayerServerActivationEndEvent;
import su.plo.voice.api.server.event.audio.capture.PlayerServerActivationEvent;
import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

// Server half of the Plasmo Voice bridge: turns the routes handed down through Voice into audio
// sources and sends replay frames out to listeners.
@Addon(id = "pv-addon-isaacphone", name = "Isaac Phone", version = "1.12.0",
        authors = "Example Author", scope = AddonLoaderScope.SERVER)
public final class PhoneAddon implements AddonInitializer, Voice.Backend {
    /**
     * Set by the Plasmo Voice loader through the injection annotation; every method here
     * dereferences it.
     */
    @InjectPlasmoVoice
    private PlasmoVoiceServer voice;
    /**
     * Null before initialization and after shutdown; play and onSpeak check it and return early,
     * which also guards direct and around, since only onSpeak calls them.
     */
    private ServerSourceLine line;

    /**
     * Keyed by speaker + ">" + listener, so each speaker-listener pair owns one source.
     */
    private final Map<String, Direct> direct = new ConcurrentHashMap<>();
    /**
     * Keyed by speaker + "@" + anchor, so each speaker-anchor pair owns one entity source.
     */
    private final Map<String, Around> around = new ConcurrentHashMap<>();
    /**
     * Holds one playback source per listener, apart from call audio; play opens it and stop closes
     * it.
     */
    private final Map<UUID, ServerDirectSource> playback = new ConcurrentHashMap<>();

    /**
     * stereo is a one-element array so that the immutable record can still remember the last
     * stereo flag pushed to its source; it starts false.
     */
    private record Direct(UUID speaker, ServerDirectSource source, boolean[] stereo) {
    }

    private record Around(UUID speaker, ServerEntitySource source, boolean[] stereo) {
    }

    @Override
    public void onAddonInitialize() {
        // getResourceAsStream returns null when the icon is not bundled, and the builder then
        // falls back to the named speaker icon path.
        InputStream icon = PhoneAddon.class.getResourceAsStream("/assets/isaacphone/textures/gui/voice_line.png");

        BaseServerSourceLine.Builder<ServerSourceLine> b = icon != null
                ? voice.getSourceLineManager().createBuilder(this, "isaacphone", "isaacphone.voice.line", icon, 100)
                : voice.getSourceLineManager().createBuilder(this, "isaacphone", "isaacphone.voice.line",
                        "plasmovoice:textures/icons/speaker_radio.png", 100);
        line = b.setDefaultVolume(1.0)
                .build();

        // Voice.backend is called only after line is built, so routes handed to this backend find
        // a usable line.
        Voice.backend(this);
        IsaacPhone.LOG.info("Phone calls will go through Plasmo Voice");
    }

    @Override
    public void onAddonShutdown() {
        // Every cached source is removed before the maps are cleared; setting line to null at the
        // end makes later play and onSpeak calls return early.
        for (Direct d : direct.values()) {
            d.source.remove();
        }
        for (Around a : around.values()) {
            a.source.remove();
        }
        for (ServerDirectSource s : playback.values()) {
            s.remove();
        }
        direct.clear();
        around.clear();
        playback.clear();
        Voice.remove(this);
        voice.getEventBus().unregister(this);
        if (line != null) {
            voice.getSourceLineManager().unregister(line);
        }
        line = null;
    }

    @Override
    public boolean ready(UUID id) {
        // An id unknown to Plasmo Voice, or a player without voice chat, gives false.
        return voice.getPlayerManager().getPlayerById(id)
                .map(VoicePlayer::hasVoiceChat).orElse(false);
    }

    @Override
    public double reach() {
        return voice.getConfig().voice().proximity().defaultDistance();
    }

    @Override
    public void drop(UUID speaker) {
        // Closes and removes every direct and entity source whose speaker matches, whatever the
        // listener or anchor; playback sources are keyed by listener and are left alone.
        direct.entrySet().removeIf(e -> {
            if (!e.getValue().speaker.equals(speaker)) {
                return false;
            }
            e.getValue().source.remove();
            return true;
        });
        around.entrySet().removeIf(e -> {
            if (!e.getValue().speaker.equals(speaker)) {
                return false;
            }
            e.getValue().source.remove();
            return true;
        });
    }

    @Override
    public boolean play(UUID listener, byte[] opus, long sequence) {
        if (line == null) {
            return false;
        }
        // computeIfAbsent stores nothing when the mapping returns null, so an offline listener, or
        // one without voice chat, gets false now and is retried on the next frame.
        ServerDirectSource source = playback.computeIfAbsent(listener, id ->
                voice.getPlayerManager().getPlayerById(id)
                        .filter(VoicePlayer::hasVoiceChat)
                        .map(p -> line.createDirectSource(p, false))
                        .orElse(null));
        if (source == null) {
            return false;
        }
        // The opus bytes are encrypted with the server's default encryption before sending, and
        // any failure in encrypting or sending yields false rather than an exception.
        try {
            return source.sendAudioFrame(voice.getDefaultEncryption().encrypt(opus), sequence);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void stop(UUID listener, long sequence) {
        // Removing first means a stop without a matching play does nothing, and the next play
        // builds a fresh source.
        ServerDirectSource source = playback.remove(listener);
        if (source == null) {
            return;
        }
        source.sendAudioEnd(sequence);
        source.remove();
    }

    @EventSubscribe
    public void onSpeak(PlayerServerActivationEvent event) {
        // Only proximity activations are bridged; any other activation, or a frame arriving after
        // shutdown, is ignored.
        if (line == null || !event.getActivation().isProximity()) {
            return;
        }

        VoicePlayer player = event.getPlayer();
        UUID id = player.getInstance().getUuid();
        PlayerAudioPacket packet = event.getPacket();

        // tap runs before the route check, so Voice.heard sees every proximity frame, even from a
        // speaker with no route.
        tap(id, packet.getData());

        Voice.Route route = Voice.route(id, packet.getDistance());
        if (route.isEmpty()) {
            return;
        }

        // Stereo holds only when the packet is stereo and the activation allows it; a cached
        // source is touched only on change, for example a mono source getting a stereo frame calls
        // setStereo(true) once, then later stereo frames go straight out.
        boolean stereo = packet.isStereo() && event.getActivation().isStereoSupported();
        PlayerActivationInfo info = new PlayerActivationInfo(player, packet);

        for (UUID listener : route.direct()) {
            // A null result means the listener is absent or lacks voice chat; that listener is
            // skipped for this frame and retried on the next.
            Direct d = direct(id, listener, player);
            if (d == null) {
                continue;
            }
            if (d.stereo[0] != stereo) {
                d.stereo[0] = stereo;
                d.source.setStereo(stereo);
            }
            d.source.sendAudioFrame(packet.getData(), packet.getSequenceNumber(), info);
        }

        for (UUID anchor : route.around()) {
            Around a = around(id, anchor);
            if (a == null) {
                continue;
            }
            if (a.stereo[0] != stereo) {
                a.stereo[0] = stereo;
                a.source.setStereo(stereo);
            }
            // Entity sources are sent the packet's distance as well, unlike direct ones, and
            // receive the packet data as-is, while tap works on a decrypted copy.
            a.source.sendAudioFrame(packet.getData(), packet.getSequenceNumber(), packet.getDistance(), info);
        }
    }

    @EventSubscribe
    public void onSpeakEnd(PlayerServerActivationEndEvent event) {
        // Ends go to every cached source of this speaker with the end packet's sequence, but the
        // sources stay cached for the speaker's next activation.
        if (!event.getActivation().isProximity()) {
            return;
        }
        UUID id = event.getPlayer().getInstance().getUuid();
        long sequence = event.getPacket().getSequenceNumber();

        for (Direct d : direct.values()) {
            if (d.speaker.equals(id)) {
                d.source.sendAudioEnd(sequence);
            }
        }
        for (Around a : around.values()) {
            if (a.speaker.equals(id)) {
                a.source.sendAudioEnd(sequence, event.getPacket().getDistance());
            }
        }
    }

    // Decrypts the frame with the server's encryption and hands it to Voice.heard.
    private void tap(UUID id, byte[] data) {
        try {
            Voice.heard(id, voice.getDefaultEncryption().decrypt(data));
        } catch (Exception ignored) {
            // A frame that fails to decrypt is skipped.
        }
    }

    private Direct direct(UUID speaker, UUID listener, VoicePlayer sender) {
        // The key pairs speaker and listener, so one speaker reaching two listeners gets two
        // sources, each with the speaker set as sender.
        String key = speaker + ">" + listener;
        Direct existing = direct.get(key);
        if (existing != null) {
            return existing;
        }
        Optional<VoiceServerPlayer> target = voice.getPlayerManager().getPlayerById(listener);
        // Nothing is cached on failure, so a later frame tries again once the listener has voice
        // chat.
        if (target.isEmpty() || !target.get().hasVoiceChat()) {
            return null;
        }
        ServerDirectSource source = line.createDirectSource(target.get(), false);
        source.setSender(sender);
        Direct made = new Direct(speaker, source, new boolean[1]);
        direct.put(key, made);
        return made;
    }

    private Around around(UUID speaker, UUID anchor) {
        String key = speaker + "@" + anchor;
        Around existing = around.get(key);
        if (existing != null) {
            return existing;
        }

        Optional<VoiceServerPlayer> holder = voice.getPlayerManager().getPlayerById(anchor);
        // Unlike direct, the anchor needs only to be known to Plasmo Voice, not to have voice
        // chat, because others around it do the hearing.
        if (holder.isEmpty()) {
            return null;
        }

        ServerEntitySource source = line.createEntitySource(holder.get().getInstance(), false);

        // Only players other than the speaker, the anchor's call partners and those who already
        // hear the speaker get the voice from around the anchor.
        Predicate<VoicePlayer> outsiders = p -> {
            UUID uuid = p.getInstance().getUuid();
            return !uuid.equals(speaker)
                    && !Voice.callOf(anchor).contains(uuid)
                    && !Voice.hears(speaker, uuid);
        };
        // The predicate calls Voice.callOf and Voice.hears each time it tests a player, so changes
        // to calls reach this cached source without rebuilding it.
        source.addFilter(outsiders);

        Around made = new Around(speaker, source, new boolean[1]);
        around.put(key, made);
        return made;
    }
}
