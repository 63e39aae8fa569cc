/*
 * Sends a phone request from client to server: one op from a fixed list plus two strings, a (up to
 * 64 chars) and b (up to 512). The of() helpers fill missing arguments with empty strings. encode
 * writes op, a and b in that order, and the buffer constructor reads them back the same way. On
 * the server, handle passes the sending player and the whole packet to PhoneService.handle.
 */
package com.valderio.phone.net;

import com.valderio.phone.server.PhoneService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A phone action sent from client to server; the meaning of {@code a} and {@code b} depends on the op.
 */
public record ActionPacket(Op op, String a, String b) {

    /**
     * The op goes through the buffer's enum encoding rather than by name, so client and server
     * must share this exact list and order.
     */
    public enum Op {
        SYNC,
        CHAT,
        SEND,
        READ,
        SAVE,
        DELETE,
        BLOCK,
        UNBLOCK,
        CLEAR,
        SEEN,
        DIAL,
        ANSWER,
        DECLINE,
        HANG_UP,
        MIC,
        OUTPUT,
        ADD,
        HIDE_ON,
        HIDE_OFF,
        VM_START,
        VM_SEND,
        VM_CANCEL,
        VM_PLAY,
        VM_STOP,
        VM_DELETE,
        TYPING,
        SHARE_PLACE,
        SHARE_CARD,
        REPORT,
        NOTE_START,
        NOTE_SEND,
        NOTE_CANCEL,
        NOTE_PLAY,
        NOTE_STOP,
        GROUP_NEW,
        GROUP_ADD,
        GROUP_KICK,
        GROUP_LEAVE,
        GROUP_RENAME,
        FAVORITE,
        UNFAVORITE,
        BIRD_FEED,
        BIRD_AUTHOR,
        BIRD_POST,
        BIRD_LIKE,
        BIRD_UNLIKE,
        BIRD_DELETE,
        BIRD_THREAD,
        BIRD_SEEN,
        BIRD_REPORT,
        BIRD_SIGNUP,
        BIRD_PROFILE,
        BIRD_PHOTO_CLEAR,
        BIRD_PIN,
        BIRD_UNPIN,
        PHOTO_CLEAR,
        NEWS_SEEN,
        ADMIN_OPEN,
        ADMIN_SET,
        ADMIN_ADD,
        ADMIN_REMOVE,
        ADMIN_ANNOUNCE,
        ADMIN_NEWS_DELETE,
        ADMIN_MUTE,
        ADMIN_DISMISS,
        ADMIN_CLEAR_REPORTS,
        ADMIN_POST_DELETE,
        ADMIN_PHOTO_RESET,
        ADMIN_NUMBER,
        ADMIN_SERVICE,
        ADMIN_SERVICE_DELETE,
        ADMIN_STAFF_ADD,
        ADMIN_STAFF_REMOVE,
        RINGING,
        SEND_PHOTO,
        CAMERA,
        SHUTTER,
        VIDEO,
        REACT,
        REACT_MSG,
        LIVE_START,
        LIVE_STOP,
        LIVE_WATCH,
        LIVE_UNWATCH,
        WEATHER,
        PINS,
        APP_RUN,
        APP_DELETE,
        GAMES,
        GAME_INVITE,
        GAME_ACCEPT,
        GAME_DECLINE,
        GAME_MOVE
    }

    public ActionPacket(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so op, a and b are read in the order encode
        // writes them. The 64 and 512 limits must match encode.
        this(buf.m_130066_(Op.class), buf.m_130136_(64), buf.m_130136_(512));
    }

    public static ActionPacket of(Op op) {
        // Unused arguments become empty strings rather than null, so encode has a string for both
        // fields.
        return new ActionPacket(op, "", "");
    }

    public static ActionPacket of(Op op, String a) {
        return new ActionPacket(op, a, "");
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(op);
        // These limits mirror the decoding constructor, so a longer a or b cannot be sent.
        buf.m_130072_(a, 64);
        buf.m_130072_(b, 512);
    }

    public static void handle(ActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // No sender means the packet did not come from a player, so it is ignored.
        if (player != null) {
            PhoneService.handle(player, msg);
        }
    }
}
