/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.c.a;

import com.a.a.a.b.i;

/** A representation: c its format. */
public class h {
    public final i c;

    public h(i format) {
        this.c = format;
    }
}
