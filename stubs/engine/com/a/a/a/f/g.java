/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.f;

import android.os.Looper;

import com.a.a.a.z;

/** The text renderer. This engine decodes no media, so it never has cues to hand on. */
public class g extends z {

    /**
     * Everything but the source is dropped. ExoPlayer's renderer passes cues to f.
     */
    public g(com.a.a.a.b.f source, f textRenderer, Looper textRendererLooper, com.a.a.a.f.d.e... subtitleParsers) {
        super(source, null);
    }
}
