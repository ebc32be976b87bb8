/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.c.a;

import java.util.List;

/** A period: c its adaptation sets. */
public class f {
    public final List<a_2> c;

    public f(List<a_2> adaptationSets) {
        this.c = adaptationSets;
    }
}
