/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.f;

/** A cue: a its text. */
public class a_2 {
    public final CharSequence a;

    public a_2(CharSequence text) {
        this.a = text;
    }
}
