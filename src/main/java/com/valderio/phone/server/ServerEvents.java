/*
 * Routes Forge server events into the phone's static server-side services, which are registered on
 * the event bus for the isaacphone mod id. Login and logout both record the player in PhoneData.
 * Logout then clears that player's entries in each per-player service, while respawn and dimension
 * change clear only camera state. Each server tick, at the END phase only, advances the timed
 * services in a fixed order. Shutdown happens in two steps: stopping flushes Admin while the
 * server still runs, then stopped resets the listed services and detaches the voice bridge from
 * the server.
 */
package com.valderio.phone.server;

import com.valderio.phone.data.PhoneData;
import com.valderio.phone.voice.Voice;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "isaacphone")
public final class ServerEvents {
    private ServerEvents() {}

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern match both narrows the type and skips any entity that is not a ServerPlayer,
        // so the player calls below run only for server-side players.
        if (event.getEntity() instanceof ServerPlayer player) {
            // The player is marked seen in PhoneData before PhoneService.hello and News.welcome
            // run, so those calls come after this login is recorded.
            PhoneData.get(player.f_8924_).seen(player.m_20148_());
            PhoneService.hello(player);
            News.welcome(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // This is the same seen call as on login, so PhoneData is updated at both ends of a
            // session, before any per-player state is cleared.
            PhoneData.get(player.f_8924_).seen(player.m_20148_());
            // Calls.leave takes the whole player, unlike the forget calls below that take only its
            // m_20148_ value, and it runs before all of them.
            Calls.leave(player);
            Voicemails.forget(player.m_20148_());
            Notes.forget(player.m_20148_());
            Images.forget(player.m_20148_());
            Cameras.forget(player.m_20148_());
            PhoneService.forget(player.m_20148_());
            Live.forget(player.m_20148_());
            Swaps.forget(player.m_20148_());
            ServerApps.forget(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer watcher) {
            Cameras.tracking(watcher, event.getTarget());
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn drops only the player's camera state, and dimension change below does the
        // same; calls, notes and the other sessions stay.
        if (event.getEntity() instanceof ServerPlayer player) {
            Cameras.forget(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void travel(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Cameras.forget(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases, so returning on anything but END
        // ticks each service exactly once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Calls.tick(event.getServer());
        Voicemails.tick(event.getServer());
        Notes.tick(event.getServer());
        Images.tick(event.getServer());
        Live.tick(event.getServer());
        Lost.tick(event.getServer());
        Games.tick(event.getServer());
        // Admin.tick takes no server, unlike the other tick calls.
        Admin.tick();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        PhoneCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // The voice bridge gets the server only once it has fully started, and stopped hands it
        // null again.
        Voice.server(event.getServer());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Admin.flush runs on stopping, while the server is still up, rather than after it has
        // stopped.
        Admin.flush();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The resets run after the server has stopped, so static state held by these services does
        // not carry into a later server started in the same process.
        Calls.reset();
        Voicemails.reset();
        Notes.reset();
        Images.reset();
        Cameras.reset();
        Live.reset();
        Lost.reset();
        Swaps.reset();
        Games.reset();
        Voice.server(null);
    }
}
