/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.d;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

/**
 * The DRM sessions of a player. Opening one hands the app's callback (h) a key request made of the
 * content's init data. This stand-in holds no keys: whatever licence comes back cannot be used, so
 * the session ends in an error, told to the listener on its handler and thrown to the player.
 */
public class i<T extends e> {

    /** The Widevine scheme. */
    public static final UUID a = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    /** Session events. */
    public interface a_2 {
        void a();

        void a(Exception e);
    }

    private final UUID uuid;
    private final h callback;
    private final Handler eventHandler;
    private final a_2 eventListener;
    private final HashMap<String, String> properties = new HashMap<String, String>();

    private i(UUID uuid, h callback, Handler eventHandler, a_2 eventListener) {
        this.uuid = uuid;
        this.callback = callback;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        // A software engine: no hardware-backed key store.
        properties.put("securityLevel", "L3");
    }

    /**
     * The looper and key request parameters are ignored. ExoPlayer adds the parameters to its key
     * requests.
     */
    public static i<e> a(Looper playbackLooper, h callback, HashMap<String, String> optionalKeyRequestParameters,
                         Handler eventHandler, a_2 eventListener) throws j {
        try {
            new MediaDrm(a);
        } catch (UnsupportedSchemeException ex) {
            throw new j(ex);
        }
        return new i<e>(a, callback, eventHandler, eventListener);
    }

    /**
     * Only securityLevel is set, fixed at L3. ExoPlayer asks the device's MediaDrm.
     */
    public String b(String key) {
        return properties.get(key);
    }

    /** Opens a session for the init data; called on the playback thread. */
    public void open(byte[] initData) throws Exception {
        Exception error;
        try {
            byte[] licence = callback.a(uuid, new d.a_2(initData, ""));
            error = new IllegalStateException("No key could be loaded from the licence response ("
                    + (licence == null ? 0 : licence.length) + " bytes): this engine holds no keys");
        } catch (Exception ex) {
            error = ex;
        }
        final Exception sessionError = error;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.a(sessionError);
                }
            });
        }
        throw sessionError;
    }
}
