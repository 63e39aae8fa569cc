package com.valderio.phone.server;

import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.PinsPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Derivation of map pins from data that already exists: the player's respawn
 *  point, the places their chat contacts have shared, and their live sharers.
 *  Nothing here is stored. */
public final class MapPins {
    /** A contact's places older than this stop appearing. */
    private static final long KEEP_MS = 24 * 60 * 60 * 1000L;
    /** How many of the newest messages per thread are looked at. */
    private static final int LOOK_BACK = 60;

    public static void send(ServerPlayer to) {
        Net.toPlayer(to, new PinsPacket(pins(to)));
    }

    public static List<PinsPacket.Pin> pins(ServerPlayer player) {
        List<PinsPacket.Pin> out = new ArrayList<>();
        // The spawn pin is added even when places are switched off.
        BlockPos spawn = player.m_8961_();
        if (spawn != null) {
            out.add(new PinsPacket.Pin(PinsPacket.HOME, "", "", 0,
                    spawn.m_123341_(), spawn.m_123342_(), spawn.m_123343_(),
                    player.m_8963_().m_135782_().toString(), 0L));
        }
        if (!PhoneConfig.PLACES.get()) {
            return out; // kill switch: no chat-derived pin in any form
        }
        PhoneData data = PhoneData.get(player.f_8924_);
        UUID me = player.m_20148_();
        long now = System.currentTimeMillis();
        for (PhoneData.Chat chat : data.chatsOf(me)) {
            String thread = data.thread(chat, me);
            Set<UUID> placed = new HashSet<>(); // one pin per contact: the newest
            List<PhoneData.Msg> msgs = chat.visible(me);
            int seen = 0;
            // seen counts every message examined, including skipped ones, so at most the 60 newest
            // per thread are read. Reading from the end means newest first.
            for (int i = msgs.size() - 1; i >= 0 && seen < LOOK_BACK; i--, seen++) {
                PhoneData.Msg m = msgs.get(i);
                if (m.from().equals(me) || (now - m.time()) > KEEP_MS) {
                    continue; // never show you your own places; stale pins never appear
                }
                // A live marker whose session has ended adds nothing and does not claim the
                // contact. An older place from that contact can still appear.
                if (m.kind() == PhoneData.Msg.LIVE) {
                    ServerPlayer sharer = Live.liveIn(player.f_8924_, chat.key, m.id());
                    if (sharer != null) { // an active live share hides this contact's older places
                        BlockPos at = sharer.m_20183_();
                        out.add(new PinsPacket.Pin(PinsPacket.LIVE,
                                data.numberOf(m.from()),
                                thread, m.id(),
                                at.m_123341_(), at.m_123342_(), at.m_123343_(),
                                sharer.m_9236_().m_46472_().m_135782_().toString(), m.time()));
                        placed.add(m.from());
                    }
                } else if (m.kind() == PhoneData.Msg.PLACE && !placed.contains(m.from())) {
                    PinsPacket.Pin pin = place(m,
                            data.numberOf(m.from()), thread);
                    if (pin != null) {
                        out.add(pin);
                        placed.add(m.from());
                    }
                }
            }
        }
        return out;
    }

    static PinsPacket.Pin place(PhoneData.Msg m, String number, String thread) {
        // Expects "x,y,z|dimension", for example "10,64,-3|minecraft:overworld" gives a pin at
        // (10, 64, -3). Anything after a second bar is ignored.
        String[] parts = m.text().split("\\|");
        if (parts.length < 2) {
            return null; // no coordinates payload: nothing to project
        }
        String[] xyz = parts[0].split(",");
        if (xyz.length != 3) {
            return null;
        }
        // A non-numeric coordinate yields no pin instead of an exception.
        try {
            return new PinsPacket.Pin(PinsPacket.PLACE, number, thread, m.id(),
                    Integer.parseInt(xyz[0].trim()), Integer.parseInt(xyz[1].trim()),
                    Integer.parseInt(xyz[2].trim()), parts[1], m.time());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private MapPins() {}
}
