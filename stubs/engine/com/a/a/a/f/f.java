/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.f;

import java.util.List;

/** Receives the cues to show. */
public interface f {
    void a(List<a_2> cues);
}
