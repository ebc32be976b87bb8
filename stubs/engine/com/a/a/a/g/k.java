/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.g;

/** An HTTP data source for media chunks. This engine loads no media chunks. */
public class k {
    public k(String userAgent, Object contentTypePredicate) {
    }

    public k(String userAgent, Object contentTypePredicate, d listener) {
    }
}
