/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.a;

/** The audio track and its errors. */
public class b_2 {

    /** The audio track could not be set up. */
    public static class d extends Exception {
        public d(String message) {
            super(message);
        }
    }

    /** Writing to the audio track failed. */
    public static class f extends Exception {
        public f(String message) {
            super(message);
        }
    }
}
