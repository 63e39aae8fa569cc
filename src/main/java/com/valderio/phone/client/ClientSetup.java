/*
 * Hooks the phone's client parts into Forge's mod event bus during client startup. It registers
 * the phone item's "lit" model property, a resource reload listener for the phone's text, font,
 * ink and camera effects, the open-phone key, and three screen overlays.
 */
package com.valderio.phone.client;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.item.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * `Dist.CLIENT` keeps this class subscribed only on the client, where the classes it references
 * are used.
 */
@Mod.EventBusSubscriber(modid = "isaacphone", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup
{
    private ClientSetup() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e)
    {
        // the phone model shows lit only in the local player's hands while the phone is lit
        e.enqueueWork(() -> ItemProperties.register(ModItems.PHONE.get(), IsaacPhone.id("lit"),
            (stack, level, entity, seed) -> entity != null && entity == Minecraft.m_91087_().f_91074_
                && PhoneClient.lit() ? 1.0f : 0.0f));
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e)
    {
        // languages, fonts, ink and camera effects reload along with resources
        e.registerReloadListener((ResourceManagerReloadListener) mgr ->
        {
            // These run in sequence each time client resources reload. `PhoneFont` and `Ink`
            // receive the resource manager, while the other two take no arguments.
            PhoneLang.reload();
            PhoneFont.reload(mgr);
            Ink.reload(mgr);
            CameraFx.reload();
        });
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent e)
    {
        e.register(Keys.OPEN);
    }

    @SubscribeEvent
    public static void overlays(RegisterGuiOverlaysEvent e)
    {
        // Each overlay is registered above all the game's own overlays under its own name.
        e.registerAboveAll("call", Hud::render);
        e.registerAboveAll("waypoint", Waypoint::render);
        e.registerAboveAll("camera", Camera::render);
    }
}
