package com.valderio.phone;

import com.valderio.phone.client.ClientConfig;
import com.valderio.phone.item.ModItems;
import com.valderio.phone.net.Net;
import com.valderio.phone.server.Admin;
import com.valderio.phone.voice.PlasmoHook;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Mod entry point: registers items, configs, the recipe condition and the network channel.
 */
@Mod(IsaacPhone.MODID)
public class IsaacPhone {

  public static final String MODID = "isaacphone";
  public static final Logger LOG = LogUtils.getLogger();

  public IsaacPhone() {
    IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
    ModItems.ITEMS.register(bus);
    bus.addListener(this::setup);
    bus.addListener(this::tabs);
    bus.addListener(this::reloaded);

    // reloaded() compares against this exact PhoneConfig.SPEC instance, so the same object must be
    // registered here.
    ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, PhoneConfig.SPEC);
    ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

    // Registering in the constructor makes the isaacphone:basic_phone condition type known before
    // any recipe JSON using it is read.
    CraftingHelper.register(PhoneApi.BasicPhoneSerializer.INSTANCE);

    // Voice is optional: only touch the voice classes if PlasmoVoice is present,
    // so the mod still runs fine (just without voice calls) when it isn't.
    if (ModList.get().isLoaded("plasmovoice")) {
      PlasmoHook.load();
    }
  }

  private void setup(final FMLCommonSetupEvent event) {
    // Common setup runs in parallel with other mods, so the channel is registered through
    // enqueueWork on the main thread instead.
    event.enqueueWork(Net::register);
  }

  private void tabs(final BuildCreativeModeTabContentsEvent event) {
    // The phone only shows up in the creative tab while the basic phone is enabled.
    if (event.getTabKey() == CreativeModeTabs.f_256869_ && PhoneApi.basicPhoneEnabled())
      event.accept(ModItems.PHONE);
  }

  /**
   * When the server config is reloaded, refreshes admin state on the server thread.
   */
  private void reloaded(final ModConfigEvent.Reloading event) {
    // Reloads of the client config and of other mods' configs also arrive here and are ignored.
    if (event.getConfig().getSpec() != PhoneConfig.SPEC) return;
    // Null when no server is running, and then there is nothing to refresh.
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    if (server != null) server.execute(() -> Admin.refresh(server, true));
  }

  /**
   * Namespaces a path under this mod, e.g. id("basic_phone") gives isaacphone:basic_phone.
   */
  public static ResourceLocation id(String path) {
    return new ResourceLocation(MODID, path);
  }
}
