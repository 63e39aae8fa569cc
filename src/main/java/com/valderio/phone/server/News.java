package com.valderio.phone.server;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.NewsPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Announcements: the server reaching out to every phone, live and late-joining alike, each carrying who it's from and
 * when.
 */
public final class News {

    /** How many announcements are kept. */
    public static final int KEEP = 30;
    /** Longest sender name kept on an announcement. */
    public static final int MAX_FROM = 24;

    /** Publish: stored, pushed live to everyone online, and counted as unseen for later arrivals. */
    public static boolean post(MinecraftServer server, String from, String text) {
        // Blank text after tidying returns false, with nothing stored, logged or sent.
        text = PhoneService.tidy(text, Messaging.MAX_TEXT);
        if (text.isEmpty())
            return false;
        // An empty sender is allowed. The log line then leaves out "from".
        from = PhoneService.tidy(from, MAX_FROM);
        PhoneData data = PhoneData.get(server);
        // Storage keeps at most KEEP items.
        PhoneData.News item = data.addNews(from, text, KEEP, new ArrayList<>());
        IsaacPhone.LOG.info("[phone] announcement{}: {}", from.isEmpty() ? "" : " from " + from, text);
        List<NewsPacket.Item> one = List.of(view(item));
        for (ServerPlayer sp : server.m_6846_().m_11314_())
            Net.toPlayer(sp, new NewsPacket(NewsPacket.ADD, item.id(), data.unseenNews(sp.m_20148_()), one));
        return true;
    }

    /** Catch a player up on every announcement, newest first. */
    public static void welcome(ServerPlayer player) {
        PhoneData data = PhoneData.get(player.f_8924_);
        List<NewsPacket.Item> feed = new ArrayList<>();
        List<PhoneData.News> items = data.news();
        // Walks the list backwards so the feed goes out newest first.
        for (int i = items.size() - 1; i >= 0; i--)
            feed.add(view(items.get(i)));
        Net.toPlayer(player, new NewsPacket(NewsPacket.LIST, 0, data.unseenNews(player.m_20148_()), feed));
    }

    public static void seen(ServerPlayer player, String id) {
        PhoneData data = PhoneData.get(player.f_8924_);
        // The client sends the id it has seen through.
        int through = PhoneService.id(id);
        data.seenNews(player.m_20148_(), through);
    }

    /** Strike an item, telling every online phone to drop it along with its new unseen count. */
    public static boolean delete(MinecraftServer server, int id) {
        PhoneData data = PhoneData.get(server);
        // An unknown id returns false and nothing is sent.
        if (!data.removeNews(id))
            return false;
        for (ServerPlayer sp : server.m_6846_().m_11314_())
            Net.toPlayer(sp, new NewsPacket(NewsPacket.REMOVED, id, data.unseenNews(sp.m_20148_()), List.of()));
        return true;
    }

    private static NewsPacket.Item view(PhoneData.News news) {
        return new NewsPacket.Item(news.id(), news.time(), news.from(), news.text());
    }

    private News() {
    }
}
