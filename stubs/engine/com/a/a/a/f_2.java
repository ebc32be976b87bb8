/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a;

import com.a.a.a.g.i;

/** The default load control. */
public class f_2 implements k {

    public f_2(i allocator) {
    }
}
