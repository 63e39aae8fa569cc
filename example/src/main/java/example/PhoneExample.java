package example;

import com.valderio.phone.PhoneApi;
import com.valderio.phone.client.skin.Keypad;
import com.valderio.phone.client.skin.NoteSounds;
import com.valderio.phone.client.skin.PhoneSkin;
import com.valderio.phone.client.skin.Skins;
import com.valderio.phone.client.ui.Apps;
import com.valderio.phone.client.ui.Glyphs;
import com.valderio.phone.item.PhoneItem;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * An example add-on of the phone's API: it brings a phone of its own in place of the basic one, with
 * its own skin, and adds an app to the home screen. Its phone is in the isaacphone:phones tag
 * through its own data/isaacphone/tags/items/phones.json.
 */
@Mod(PhoneExample.MODID)
public class PhoneExample {
    public static final String MODID = "phoneexample";
    /** The skin; its names are looked up under phoneexample. first (assets/phoneexample/lang). */
    public static final ResourceLocation SKIN = new ResourceLocation(MODID, "retro");

    public PhoneExample() {
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
        items.register("phone", () -> new PhoneItem(new Item.Properties().m_41487_(1), SKIN));
        items.register(FMLJavaModLoadingContext.get().getModEventBus());
        // No basic phone: its recipe and its creative-tab entry are gone.
        PhoneApi.basicPhone(() -> false);
    }

    /** The client's part: the skin and the app. */
    @Mod.EventBusSubscriber(modid = MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Client {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            Skins.register(new PhoneSkin(SKIN, MODID, new NoteSounds(), new Keypad()) {});
            Apps.register(new Apps.App("phoneexample:hello", () -> Component.m_237113_("Hello"), Glyphs.STAR,
                    0xFF4C8FD9, () -> 0, () -> true, screen -> screen.notice(Component.m_237113_("Hello from the example"))));
        }
    }
}
