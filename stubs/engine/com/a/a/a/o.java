/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a;

import com.a.a.a.b.f;
import com.a.a.a.d.i;

/** A renderer that decodes with MediaCodec. */
public abstract class o extends z {

    /** The decoder could not be set up. */
    public static class a_2 extends Exception {
        public a_2(String message) {
            super(message);
        }
    }

    o(f source, i<?> drmSessionManager) {
        super(source, drmSessionManager);
    }
}
