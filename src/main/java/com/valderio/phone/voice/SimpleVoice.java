package com.valderio.phone.voice;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.client.SvcSound;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.OpenALSoundEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

// Simple Voice Chat bridge: the plugin SVC finds by its annotation, and the backend that turns the
// routes handed down through Voice into audio channels. Nothing in the mod references it.
@ForgeVoicechatPlugin
public final class SimpleVoice implements VoicechatPlugin, Voice.Backend {
    /**
     * High 48 bits of every channel id made here. The kind sits in the low 16 bits of the most
     * significant long, so the version nibble of such an id is 0 and no player UUID has this shape.
     */
    private static final long MAGIC = 0x1AACFB0E7E11L;

    @Nullable
    private volatile VoicechatServerApi api;

    /**
     * Keys are speaker + ">" + listener here and speaker + "@" + anchor below, as in PhoneAddon.
     */
    private final Map<String, Direct> direct = new ConcurrentHashMap<>();
    private final Map<String, Around> around = new ConcurrentHashMap<>();
    /**
     * One replay channel per listener, made on the first play and flushed and forgotten by stop.
     */
    private final Map<UUID, StaticAudioChannel> playback = new ConcurrentHashMap<>();

    private record Direct(UUID speaker, StaticAudioChannel channel) {
    }

    private record Around(UUID speaker, EntityAudioChannel channel) {
    }

    /** SVC makes the plugin itself. */
    public SimpleVoice() {}

    /**
     * The kind of voice a channel carries: {@link Voice#CALL}, {@link Voice#AROUND} or
     * {@link Voice#CLIP}; 0 for a channel that is not the phone's, or none.
     */
    public static int kind(@Nullable UUID channel) {
        if (channel == null || channel.getMostSignificantBits() >>> 16 != MAGIC) {
            return 0;
        }
        int kind = (int) (channel.getMostSignificantBits() & 0xFFFF);
        return kind == Voice.CALL || kind == Voice.AROUND || kind == Voice.CLIP ? kind : 0;
    }

    /** The channel of this kind for these players. */
    static UUID channel(int kind, UUID a) {
        return new UUID(MAGIC << 16 | kind, mix(a));
    }

    static UUID channel(int kind, UUID a, UUID b) {
        return new UUID(MAGIC << 16 | kind, mix(mix(a) * 31 + mix(b)));
    }

    private static long mix(UUID id) {
        return mix(id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 29));
    }

    /** A 64-bit finalizer, so nearby inputs land far apart. */
    private static long mix(long z) {
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return z ^ (z >>> 33);
    }

    @Override
    public String getPluginId() {
        return IsaacPhone.MODID;
    }

    @Override
    public void initialize(VoicechatApi api) {
        // The server API arrives with the server start below.
    }

    @Override
    public void registerEvents(EventRegistration r) {
        r.registerEvent(VoicechatServerStartedEvent.class, this::started);
        r.registerEvent(VoicechatServerStoppedEvent.class, this::stopped);
        r.registerEvent(MicrophonePacketEvent.class, this::spoke);
        r.registerEvent(PlayerDisconnectedEvent.class, e -> drop(e.getPlayerUuid()));
        // Only the client links SvcSound, CallSound and OpenAL.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            r.registerEvent(ClientReceiveSoundEvent.class, SvcSound::heard);
            r.registerEvent(OpenALSoundEvent.class, SvcSound::placed);
        });
    }

    private void started(VoicechatServerStartedEvent event) {
        api = event.getVoicechat();
        // Removed first, so a second start does not register the backend twice.
        Voice.remove(this);
        Voice.backend(this);
        IsaacPhone.LOG.info("Phone calls will go through Simple Voice Chat");
    }

    private void stopped(VoicechatServerStoppedEvent event) {
        Voice.remove(this);
        direct.values().forEach(d -> d.channel.flush());
        around.values().forEach(a -> a.channel.flush());
        playback.values().forEach(AudioChannel::flush);
        direct.clear();
        around.clear();
        playback.clear();
        api = null;
    }

    // Runs on SVC's network thread; Voice and the maps here are concurrent.
    private void spoke(MicrophonePacketEvent event) {
        VoicechatConnection sender = event.getSenderConnection();
        if (sender == null || api == null) {
            return;
        }
        UUID speaker = sender.getPlayer().getUuid();
        byte[] opus = event.getPacket().getOpusEncodedData();

        // Every frame is tapped, even when it has no route, for voicemail and voice notes.
        Voice.heard(speaker, opus);

        Voice.Route route = Voice.route(speaker, reach());
        if (route.isEmpty()) {
            return;
        }
        for (UUID listener : route.direct()) {
            StaticAudioChannel channel = direct(speaker, listener);
            if (channel != null) {
                channel.send(opus);
            }
        }
        for (UUID anchor : route.around()) {
            EntityAudioChannel channel = around(speaker, anchor);
            if (channel != null) {
                channel.send(opus);
            }
        }
    }

    @Nullable
    private StaticAudioChannel direct(UUID speaker, UUID listener) {
        String key = speaker + ">" + listener;
        Direct existing = direct.get(key);
        if (existing != null && !existing.channel.isClosed()) {
            return existing.channel;
        }
        // Nothing is cached for a listener who cannot hear, so the lookup repeats on later frames.
        StaticAudioChannel channel = open(channel(Voice.CALL, speaker), listener);
        if (channel == null) {
            direct.remove(key);
            return null;
        }
        direct.put(key, new Direct(speaker, channel));
        return channel;
    }

    @Nullable
    private EntityAudioChannel around(UUID speaker, UUID anchor) {
        String key = speaker + "@" + anchor;
        Around existing = around.get(key);
        if (existing != null && !existing.channel.isClosed()) {
            return existing.channel;
        }
        VoicechatServerApi running = api;
        ServerPlayer holder = Voice.player(anchor);
        // The anchor needs no voice chat; the sound only plays from its entity.
        if (running == null || holder == null) {
            return null;
        }
        EntityAudioChannel channel = running.createEntityAudioChannel(channel(Voice.AROUND, speaker, anchor),
                running.fromEntity(holder));
        if (channel == null) {
            return null;
        }
        channel.setDistance((float) reach());
        // Only players other than the speaker, the anchor's call partners and those who already hear
        // the speaker get the voice from around the anchor; checked per frame, as in PhoneAddon.
        channel.setFilter(p -> {
            UUID uuid = p.getUuid();
            return !uuid.equals(speaker)
                    && !Voice.callOf(anchor).contains(uuid)
                    && !Voice.hears(speaker, uuid);
        });
        around.put(key, new Around(speaker, channel));
        return channel;
    }

    /** A static channel with this id to this listener, or null if the listener cannot hear. */
    @Nullable
    private StaticAudioChannel open(UUID id, UUID listener) {
        VoicechatServerApi running = api;
        VoicechatConnection to = running == null ? null : running.getConnectionOf(listener);
        if (to == null || !to.isConnected() || to.isDisabled()) {
            return null;
        }
        return running.createStaticAudioChannel(id, to.getPlayer().getServerLevel(), to);
    }

    @Override
    public boolean ready(UUID id) {
        VoicechatServerApi running = api;
        VoicechatConnection connection = running == null ? null : running.getConnectionOf(id);
        return connection != null && connection.isConnected() && !connection.isDisabled();
    }

    @Override
    public void drop(UUID player) {
        // Flushes and forgets every channel where this player is the speaker, listener or anchor.
        direct.entrySet().removeIf(e -> {
            if (!e.getValue().speaker.equals(player) && !e.getKey().endsWith(">" + player)) {
                return false;
            }
            e.getValue().channel.flush();
            return true;
        });
        around.entrySet().removeIf(e -> {
            if (!e.getValue().speaker.equals(player) && !e.getKey().endsWith("@" + player)) {
                return false;
            }
            e.getValue().channel.flush();
            return true;
        });
    }

    @Override
    public boolean play(UUID listener, byte[] opus, long sequence) {
        if (!ready(listener)) {
            return false;
        }
        StaticAudioChannel channel = playback.get(listener);
        if (channel == null || channel.isClosed()) {
            channel = open(channel(Voice.CLIP, listener), listener);
            if (channel == null) {
                playback.remove(listener);
                return false;
            }
            playback.put(listener, channel);
        }
        channel.send(opus);
        return true;
    }

    @Override
    public void stop(UUID listener, long sequence) {
        // The next play builds a new channel.
        StaticAudioChannel channel = playback.remove(listener);
        if (channel != null) {
            channel.flush();
        }
    }

    @Override
    public UUID key(UUID speaker) {
        // The CALL channel id, which SvcSound sees as the subject of the levels.
        return channel(Voice.CALL, speaker);
    }

    @Override
    public double reach() {
        VoicechatServerApi running = api;
        return running == null ? Voice.Backend.super.reach() : running.getVoiceChatDistance();
    }

    @Override
    public boolean grouped(ServerPlayer speaker, ServerPlayer listener) {
        VoicechatServerApi running = api;
        if (running == null) {
            return false;
        }
        Group a = group(running.getConnectionOf(speaker.m_20148_()));
        Group b = group(running.getConnectionOf(listener.m_20148_()));
        return a != null && b != null && a.getId().equals(b.getId());
    }

    @Nullable
    private static Group group(@Nullable VoicechatConnection connection) {
        return connection == null ? null : connection.getGroup();
    }
}
