/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.g;

import android.os.Handler;

/** The default bandwidth meter. This engine loads no media, so it takes no samples. */
public class j implements d {
    public j(Handler eventHandler, d.a_2 eventListener) {
    }
}
