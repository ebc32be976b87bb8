/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.g;

/** Allocates buffer memory. This engine buffers no media. */
public class i {
    public i(int individualAllocationSize) {
    }
}
