/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.b;

/** The format of a representation: b mime type, c bitrate, d width, e height, f frame rate, j language. */
public class i {
    public final String b;
    public final int c;
    public final int d;
    public final int e;
    public final float f;
    public final String j;

    public i(String mimeType, int bitrate, int width, int height, float frameRate, String language) {
        this.b = mimeType;
        this.c = bitrate;
        this.d = width;
        this.e = height;
        this.f = frameRate;
        this.j = language;
    }
}
