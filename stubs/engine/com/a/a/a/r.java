/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a;

/** The format of one track: h width, i height, u language. */
public class r {
    public final int h;
    public final int i;
    public final String u;

    public r(int width, int height, String language) {
        this.h = width;
        this.i = height;
        this.u = language;
    }
}
