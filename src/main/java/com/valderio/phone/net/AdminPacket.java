/*
 * Carries the admin screen's data from server to client as four lists: settings, reports, players
 * and services. Each nested record reads and writes its own fields in one fixed order. The packet
 * writes the four lists one after another, each prefixed by its size, so the buffer constructor
 * can read them back in the same order. On the client, handle passes the decoded packet to
 * AdminClient.received.
 */
package com.valderio.phone.net;

import com.valderio.phone.client.AdminClient;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Data for the admin screen (server -> client): settings, reports, players and services.
 */
public record AdminPacket(List<Setting> settings, List<Report> reports, List<Player> players, List<Service> services) {

    /** Setting kinds. */
    public static final int TOGGLE = 0, NUMBER = 1, LIST = 2;

    /**
     * @param kind TOGGLE / NUMBER / LIST
     */
    public record Setting(String key, int group, int kind, int value, int min, int max, List<String> list) {
        static Setting read(FriendlyByteBuf buf) {
            // Arguments are read left to right to match write: key, then group and kind as single
            // bytes, then value, min and max, then a list of strings of up to 128 chars each.
            return new Setting(buf.m_130136_(64), buf.readByte(), buf.readByte(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_236845_(b -> b.m_130136_(128)));
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130072_(key, 64);
            // group and kind go out as one byte each and come back signed, so only values from
            // -128 to 127 survive the round trip. The setting kinds 0 to 2 fit.
            buf.writeByte(group);
            buf.writeByte(kind);
            buf.m_130130_(value);
            buf.m_130130_(min);
            buf.m_130130_(max);
            buf.m_236828_(list, (b, s) -> b.m_130072_(s, 128));
        }
    }

    public record Report(int id, long time, String reporter, String sender, UUID senderId, boolean post, int msg, String text) {
        static Report read(FriendlyByteBuf buf) {
            // Reads id, time, reporter, sender, senderId, post, msg and text in that order. The
            // two names are capped at 32 chars and text at 512, the same as write.
            return new Report(buf.m_130242_(), buf.readLong(), buf.m_130136_(32), buf.m_130136_(32), buf.m_130259_(),
                    buf.readBoolean(), buf.m_130242_(), buf.m_130136_(512));
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            buf.writeLong(time);
            buf.m_130072_(reporter, 32);
            buf.m_130072_(sender, 32);
            buf.m_130077_(senderId);
            buf.writeBoolean(post);
            buf.m_130130_(msg);
            buf.m_130072_(text, 512);
        }
    }

    public record Player(UUID id, String name, String number, long muted, String bird, boolean photo, long seen) {
        static Player read(FriendlyByteBuf buf) {
            // Field order and the 32-char caps on name, number and bird must stay in step with
            // write below.
            return new Player(buf.m_130259_(), buf.m_130136_(32), buf.m_130136_(32), buf.readLong(), buf.m_130136_(32), buf.readBoolean(), buf.readLong());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130077_(id);
            buf.m_130072_(name, 32);
            buf.m_130072_(number, 32);
            buf.writeLong(muted);
            buf.m_130072_(bird, 32);
            buf.writeBoolean(photo);
            buf.writeLong(seen);
        }
    }

    public record Service(String number, String duty, String name, String bird, List<UUID> staff, String clash) {
        static Service read(FriendlyByteBuf buf) {
            // staff is a size-prefixed list of UUIDs between bird and clash. The 32 and 64 caps
            // mirror write.
            return new Service(buf.m_130136_(32), buf.m_130136_(64), buf.m_130136_(64), buf.m_130136_(32),
                    buf.m_236845_(FriendlyByteBuf::m_130259_), buf.m_130136_(32));
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130072_(number, 32);
            buf.m_130072_(duty, 64);
            buf.m_130072_(name, 64);
            buf.m_130072_(bird, 32);
            buf.m_236828_(staff, FriendlyByteBuf::m_130077_);
            buf.m_130072_(clash, 32);
        }
    }

    public AdminPacket(FriendlyByteBuf buf) {
        // Lists are read in the order encode writes them. Changing the order on one side only
        // would misread every later list.
        this(buf.m_236845_(Setting::read), buf.m_236845_(Report::read), buf.m_236845_(Player::read),
                buf.m_236845_(Service::read));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_236828_(settings, (b, s) -> s.write(b));
        buf.m_236828_(reports, (b, r) -> r.write(b));
        buf.m_236828_(players, (b, p) -> p.write(b));
        buf.m_236828_(services, (b, s) -> s.write(b));
    }

    public static void handle(AdminPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Decoding happens wherever the packet arrives, but only the client passes it on. The
        // nested supplier keeps AdminClient from being referenced elsewhere.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AdminClient.received(msg));
    }
}
