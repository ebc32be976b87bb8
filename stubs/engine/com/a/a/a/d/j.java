/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.d;

/** The device does not support the DRM scheme. */
public class j extends Exception {
    public j(Throwable cause) {
        super(cause);
    }
}
