/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a;

/** A playback error. */
public class g_2 extends Exception {

    public g_2(String message) {
        super(message);
    }

    public g_2(Throwable cause) {
        super(cause);
    }
}
