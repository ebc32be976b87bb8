/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.d;

/** The crypto object a session hands its renderers. This engine decrypts nothing. */
public final class e {
}
