/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.c;

import com.a.a.a.b.j;
import com.a.a.a.c.a.d;
import com.a.a.a.g.k;

/** A DASH chunk source: the tracks of one type in a manifest. */
public class a_2 {
    private final d manifest;
    private final e trackSelector;

    /**
     * The data source and evaluator are ignored. ExoPlayer loads chunks with them.
     */
    public a_2(d manifest, e trackSelector, k dataSource, j formatEvaluator) {
        this.manifest = manifest;
        this.trackSelector = trackSelector;
    }

    public d manifest() {
        return manifest;
    }

    public int trackType() {
        return trackSelector.trackType;
    }
}
