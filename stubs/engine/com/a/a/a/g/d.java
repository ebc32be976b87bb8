/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.g;

/** Measures bandwidth. */
public interface d {

    /** Bandwidth samples. */
    interface a_2 {
        void a(int elapsedMs, long bytes, long bitrate);
    }
}
