/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a;

import com.a.a.a.b.f;
import com.a.a.a.d.i;

/** A track renderer: the sample source it plays and, for protected media, its DRM sessions. */
public abstract class z {
    final f source;
    final i<?> drmSessionManager;

    protected z(f source, i<?> drmSessionManager) {
        this.source = source;
        this.drmSessionManager = drmSessionManager;
    }

    /** The track type: 0 video, 1 audio, 2 text. */
    int trackType() {
        return source.chunkSource().trackType();
    }

    void handleMessage(int messageType, Object message) {
    }
}
