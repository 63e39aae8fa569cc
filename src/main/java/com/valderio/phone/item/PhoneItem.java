/*
 * A phone item that carries a skin id and reacts in three ways. When used in the air on the
 * client, it opens the phone screen with its skin. When used on another player on the server, it
 * passes both players to Swaps.bump. Its tooltip adds two gray hint lines. The one-argument
 * constructor defaults to the modern skin, and the level flag and the ServerPlayer checks keep
 * client and server work apart.
 */
package com.valderio.phone.item;

import com.valderio.phone.IsaacPhone;
import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.server.Swaps;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

public class PhoneItem extends Item {
    /**
     * Skin id given to the phone screen each time the item is used; it is fixed at construction.
     */
    private final ResourceLocation skin;

    /** A phone with the "modern" skin. */
    public PhoneItem(Properties properties) {
        this(properties, IsaacPhone.id("modern"));
    }

    public PhoneItem(Properties properties, ResourceLocation skin) {
        super(properties);
        this.skin = skin;
    }

    public ResourceLocation skin() {
        return skin;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The phone screen only exists on the client.
        if (level.f_46443_) {
            // The nested supplier means PhoneClient is only referenced when running on the client
            // dist.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.open(skin));
        }
        // The held stack is returned unchanged, and the same level flag picks the result, so
        // client and server report different outcomes.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Targets that are not players return PASS, so other handling can run.
        if (!(target instanceof Player other)) return InteractionResult.PASS;
        // Only the server performs the swap.
        if (player instanceof ServerPlayer me && other instanceof ServerPlayer them) {
            // Both players are ServerPlayer only on the server, so on the client this branch is
            // skipped and no swap happens.
            Swaps.bump(me, them);
        }
        // As in the use method above, the result follows the user's level flag.
        return InteractionResult.m_19078_(player.m_9236_().f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // The hint text receives a component built from the key name key.isaacphone.open as its
        // argument, so the shown key comes from that component.
        lines.add(Component.m_237110_("item.isaacphone.phone.hint",
                        Component.m_237117_("key.isaacphone.open"))
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("item.isaacphone.phone.swap_hint")
                .m_130940_(ChatFormatting.GRAY));
    }
}
