/*
 * Picker for adding a number to the ongoing call; choosing one sends an ADD action.
 */
package com.valderio.phone.client.ui;

import com.valderio.phone.client.PhoneClient;
import com.valderio.phone.net.ActionPacket;
import com.valderio.phone.net.CallPacket;

import java.util.HashSet;
import java.util.Set;

public class AddCallPage extends PickPage {

    public AddCallPage(PhoneScreen phone) {
        super(phone, "isaacphone.add.title", number -> PhoneClient.act(ActionPacket.Op.ADD, number));
    }

    @Override
    protected Set<String> taken() {
        Set<String> taken = new HashSet<>();
        taken.add(PhoneClient.number);
        for (CallPacket.Member m : PhoneClient.call.members())
            taken.add(m.number());
        return taken;
    }

    @Override
    protected void tick() {
        // Backs out only while this page is on top, so a call ending under another pushed page
        // leaves that page alone.
        if (!PhoneClient.call.active() && phone.page() == this) phone.back();
    }
}
