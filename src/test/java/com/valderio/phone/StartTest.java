package com.valderio.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valderio.phone.item.ModItems;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.Net;
import com.valderio.phone.net.SyncPacket;

import net.minecraft.server.level.ServerPlayer;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The start's own joining: the mod loaded, its channel registered, the player joined with a number. */
class StartTest {
  @Test
  void startLoadsTheModRegistersTheChannelAndJoinsWithANumber() {
    ServerPlayer me = Play.local();
    assertEquals(ModItems.PHONE.get(), Host.ITEMS.get(IsaacPhone.id("phone")));
    String number = Play.number(me);
    assertTrue(Numbers.valid(number), number);
    assertEquals(List.of("[chat] Your number is " + Numbers.pretty(number)), Play.run("/phone number"));

    // A joined player is answered through the registered channel.
    ServerPlayer bob = Play.player("Starter");
    Net.CHANNEL.receive(bob, new ActionPacket(ActionPacket.Op.SYNC, "", ""));
    Play.ticks(1);
    assertTrue(Play.last(bob, SyncPacket.class) != null);
  }
}
