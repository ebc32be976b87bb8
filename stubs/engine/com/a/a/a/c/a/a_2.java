/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.c.a;

import java.util.List;

/** An adaptation set: b its type (0 video, 1 audio, 2 text), c its representations. */
public class a_2 {
    public final int b;
    public final List<h> c;
    /** The content protection's init data (pssh), null when the set is clear. */
    public final byte[] initData;

    public a_2(int type, List<h> representations, byte[] initData) {
        this.b = type;
        this.c = representations;
        this.initData = initData;
    }

    /** Whether the set is protected. */
    public boolean a() {
        return initData != null;
    }
}
