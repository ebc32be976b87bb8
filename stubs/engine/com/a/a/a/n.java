/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a;

/** Chooses the codecs for a renderer. */
public interface n {
    /**
     * Empty, unlike ExoPlayer's decoder lookup.
     */
    n a = new n() {
    };
}
