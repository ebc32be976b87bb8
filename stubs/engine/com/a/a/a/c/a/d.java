/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.c.a;

import java.util.List;

/** A parsed DASH manifest: its duration and periods. */
public class d {
    public final long durationMs;
    private final List<f> periods;

    public d(long durationMs, List<f> periods) {
        this.durationMs = durationMs;
        this.periods = periods;
    }

    public int b() {
        return periods.size();
    }

    public f a(int index) {
        return periods.get(index);
    }
}
