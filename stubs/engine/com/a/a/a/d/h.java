/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.d;

import java.util.UUID;

/** Executes a session's requests against the servers; the app provides it. */
public interface h {
    byte[] a(UUID uuid, d.c request) throws Exception;

    byte[] a(UUID uuid, d.a_2 request) throws Exception;
}
