package com.valderio.phone.client;

import com.valderio.phone.client.skin.Skins;
import com.valderio.phone.client.ui.PhoneScreen;
import com.valderio.phone.data.PhoneData;
import com.valderio.phone.net.ActionPacket;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/**
 * Sends pictures into a chat thread, and saves pictures from one to the gallery.
 */
public final class ChatPhotos {
    /** Shrink and share a picture from disk, telling the phone how it went. */
    public static void send(PhoneScreen phone, String thread, Path source) {
        // Images can be turned off.
        if (!PhoneClient.images) {
            phone.notice(Skins.current().tr("isaacphone.notice.images_off"));
            return;
        }
        phone.notice(Skins.current().tr("isaacphone.chat.photo_sending"));
        // Prepared in the background, then handled back on the game thread.
        Photos.prepare(source, false, PhoneClient.imageKB * 1024).thenAccept(p -> Minecraft.m_91087_().execute(() -> {
            // Null means the picture couldn't be read or shrunk.
            if (p == null) {
                phone.notice(Skins.current().tr("isaacphone.notice.image_open"));
                return;
            }
            Uploads.send(p.bytes(), PhoneData.Image.CHAT, id -> {
                // An id of 0 or less is a failed upload. Nothing will keep the preview then, so it
                // is closed here.
                if (id <= 0) {
                    p.preview().close();
                    return;
                }
                // Keep the preview under the uploaded id.
                Pictures.keep(id, p.preview());
                // The id goes to the server as a decimal string.
                PhoneClient.act(ActionPacket.Op.SEND_PHOTO, thread, Integer.toString(id));
                Tones.sent();
            });
        }));
    }

    /** Put a picture in the phone's gallery, confirming once it's saved. */
    public static void save(int id) {
        Pictures.bytes(id, bytes -> {
            try {
                Gallery.write(bytes);
                PhoneClient.notice("isaacphone.viewer.saved");
            } catch (IOException e) {
                // A failed write shows the same notice as a picture that won't open.
                PhoneClient.notice("isaacphone.notice.image_open");
            }
        });
    }

    private ChatPhotos() {
    }
}
