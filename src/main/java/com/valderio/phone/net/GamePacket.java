package com.valderio.phone.net;

import com.valderio.phone.client.PhoneClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Every game you're in, said whole each time so a board
 * redraws itself rather than being kept up to date by moves.
 */
public record GamePacket(List<View> games, int event, int about) {

    /** {@code event} values. */
    public static final int NONE = 0, INVITED = 1, STARTED = 2, MOVED = 3, OVER = 4, DECLINED = 5;

    /** {@code state} values. */
    public static final int WAITING = 0, PLAYING = 1, DONE = 2;

    /** {@code result}, from your point of view. */
    public static final int OPEN = 0, WON = 1, LOST = 2, DRAW = 3, FORFEIT = 4;

    /**
     * View has no read method of its own, so this lambda must follow encode's field order exactly.
     */
    public GamePacket(FriendlyByteBuf buf) {
        this(
                buf.m_236845_(b -> new View(
                        b.m_130242_(), b.readByte(), b.m_130136_(32),
                        b.readBoolean(), b.readBoolean(),
                        b.m_130116_(64), b.readBoolean(),
                        b.readByte(), b.readByte(), b.m_130242_(), b.readLong()
                )),
                buf.readByte(),
                buf.m_130242_()
        );
    }

    public void encode(FriendlyByteBuf buf) {
        // Every game is written in full each time; board is read back with 64 as its bound.
        buf.m_236828_(games, (b, v) -> {
            b.m_130130_(v.id());
            b.writeByte(v.kind());
            b.m_130072_(v.opponent(), 32);
            b.writeBoolean(v.host());
            b.writeBoolean(v.first());
            b.m_130089_(v.board());
            b.writeBoolean(v.myTurn());
            // state and result are single bytes; all the constants above fit in one.
            b.writeByte(v.state());
            b.writeByte(v.result());
            b.m_130130_(v.last());
            b.writeLong(v.time());
        });
        // event and about follow the whole list, so they describe this send, not any one game.
        buf.writeByte(event);
        buf.m_130130_(about);
    }

    public static void handle(GamePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PhoneClient.games(msg));
    }

    /** One game, from where you are in it. */
    public record View(
            int id, int kind, String opponent,
            boolean host, boolean first,
            int[] board, boolean myTurn,
            int state, int result,
            int last, long time
    ) {}
}
