/*
 * Handles player requests to create group chats, add and kick members, leave, and rename. Every
 * action except create finds its chat through group(), which tells the player when no chat is
 * found. Each refused request ends with a notice to the player and an early return. Accepted
 * changes are written to PhoneData and recorded in the chat through Messaging.event. Create, add
 * and rename first check Messaging.allowed, but kick and leave do not.
 */
package com.valderio.phone.server;

import com.valderio.phone.Numbers;
import com.valderio.phone.PhoneConfig;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.ThreadPacket;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Creating, editing, and leaving group chats. */
public final class Groups {

    /**
     * The creator is never in picked, so the size check adds one for them. With GROUP_SIZE at 5,
     * four valid numbers make 5 and pass, while five make 6 and are refused.
     */
    public static void create(ServerPlayer player, String name, String numbers) {
        if (!Messaging.allowed(player)) return;
        String title = Messaging.label(name);
        if (title.isEmpty()) {
            PhoneService.notice(player, "isaacphone.notice.group_name");
            return;
        }
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Profile me = data.join(player);
        // Start without the creator; numbers that block the creator are skipped.
        Set<UUID> picked = new LinkedHashSet<>();
        // Unknown numbers and the creator's own number are dropped without a notice. The
        // LinkedHashSet keeps the first-seen order and ignores a number listed twice.
        for (String raw : numbers.split(",")) {
            UUID owner = data.owner(Numbers.clean(raw));
            if (owner != null && !owner.equals(me.id)
                    && !data.profile(owner).blocked.contains(me.number)) picked.add(owner);
        }
        if (picked.isEmpty()) {
            PhoneService.notice(player, "isaacphone.notice.group_empty");
            return;
        }
        if (picked.size() + 1 > PhoneConfig.GROUP_SIZE.get()) {
            PhoneService.notice(player, "isaacphone.notice.group_full");
            return;
        }
        // The flood check is reached only after the name and the number list have passed.
        if (Messaging.flooding(me.id)) {
            PhoneService.notice(player, "isaacphone.notice.slow");
            return;
        }
        PhoneData.Chat group = data.createGroup(me.id, title, picked);
        Messaging.event(player.f_8924_, group, me.id, "created", null, title);
        // Only the creator receives the packet with the new chat key.
        Net.toPlayer(player, new ThreadPacket(group.key));
    }

    public static void add(ServerPlayer player, String key, String number) {
        if (!Messaging.allowed(player)) return;
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Chat group = group(player, data, key);
        if (group == null) return;
        UUID who = data.owner(Numbers.clean(number));
        if (who == null) {
            PhoneService.notice(player, "isaacphone.notice.no_number");
            return;
        }
        if (group.members.contains(who)) {
            PhoneService.notice(player, "isaacphone.notice.already_member");
            return;
        }
        // The check uses >= on the current member count, so a group that already holds GROUP_SIZE
        // members refuses one more.
        if (group.members.size() >= PhoneConfig.GROUP_SIZE.get()) {
            PhoneService.notice(player, "isaacphone.notice.group_full");
            return;
        }
        // The check asks whether the added player blocks the adder's number, not the other way
        // round.
        if (data.profile(who).blocked.contains(data.numberOf(player.m_20148_()))) {
            PhoneService.notice(player, "isaacphone.notice.unreachable");
            return;
        }
        data.addMember(group, who);
        Messaging.event(player.f_8924_, group, player.m_20148_(), "added", who, "");
    }

    public static void kick(ServerPlayer player, String key, String number) {
        MinecraftServer server = player.f_8924_;
        PhoneData data = PhoneData.get(server);
        PhoneData.Chat group = group(player, data, key);
        if (group == null) return;
        // Only the chat's owner may remove members.
        if (!player.m_20148_().equals(group.owner)) {
            PhoneService.notice(player, "isaacphone.notice.not_admin");
            return;
        }
        UUID who = data.owner(Numbers.clean(number));
        // Unknown numbers, the owner's own number and non-members are ignored without a notice.
        if (who == null || who.equals(player.m_20148_()) || !group.members.contains(who)) return;
        // The event is recorded while the kicked player is still listed in members, and they are
        // removed only afterwards.
        Messaging.event(server, group, player.m_20148_(), "removed", who, "");
        data.removeMember(group, who);
        // The lookup gives null for a player who is not online, so only online players are synced
        // here.
        ServerPlayer kicked = server.m_6846_().m_11259_(who);
        if (kicked != null) PhoneService.sync(kicked);
    }

    /** Leaves the group; the chat's notes are deleted once nobody is left in it. */
    public static void leave(ServerPlayer player, String key) {
        MinecraftServer server = player.f_8924_;
        PhoneData data = PhoneData.get(server);
        PhoneData.Chat group = group(player, data, key);
        if (group == null) return;
        // As in kick, the event comes before the removal, so the leaver is still a member when it
        // is recorded.
        Messaging.event(server, group, player.m_20148_(), "left", null, "");
        data.removeMember(group, player.m_20148_());
        // Notes are deleted only when this departure leaves the chat with no members.
        if (group.members.isEmpty()) Notes.deleteAll(server, group);
        PhoneService.sync(player);
    }

    public static void rename(ServerPlayer player, String key, String name) {
        if (!Messaging.allowed(player)) return;
        PhoneData data = PhoneData.get(player.f_8924_);
        PhoneData.Chat group = group(player, data, key);
        if (group == null) return;
        String title = Messaging.label(name);
        if (title.isEmpty()) {
            PhoneService.notice(player, "isaacphone.notice.group_name");
            return;
        }
        // Renaming to the current name changes nothing and records no event.
        if (title.equals(group.name)) return;
        data.rename(group, title);
        Messaging.event(player.f_8924_, group, player.m_20148_(), "renamed", null, title);
    }

    /** The group chat for a "g" key, or null after telling the player there is none. */
    @Nullable
    private static PhoneData.Chat group(ServerPlayer player, PhoneData data, String key) {
        // Keys that do not start with "g" never reach resolve and count as no group.
        PhoneData.Chat group = key.startsWith("g") ? data.resolve(player.m_20148_(), key) : null;
        if (group == null) PhoneService.notice(player, "isaacphone.notice.no_group");
        return group;
    }

    private Groups() {}
}
