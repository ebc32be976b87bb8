/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a;

/** Load control: how much media to buffer. This engine decodes nothing, so it buffers nothing. */
public interface k {
}
