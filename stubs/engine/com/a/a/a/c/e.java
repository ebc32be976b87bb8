/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.c;

import android.content.Context;

/** Selects the adaptation sets of one type: 0 video, 1 audio, 2 text. */
public class e {
    final int trackType;

    private e(int trackType) {
        this.trackType = trackType;
    }

    /**
     * Both flags are ignored. ExoPlayer filters representations by them.
     */
    public static e a(Context context, boolean filterVideoRepresentations, boolean filterProtectedHdContent) {
        return new e(0);
    }

    public static e a() {
        return new e(1);
    }

    public static e b() {
        return new e(2);
    }
}
