/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a.d;

/** The DRM of the device, as the sessions see it: the requests it makes. */
public interface d {

    /** A key request: a() its data, b() the url it names (empty for the app's default). */
    final class a_2 {
        private final byte[] data;
        private final String url;

        public a_2(byte[] data, String url) {
            this.data = data;
            this.url = url;
        }

        public byte[] a() {
            return data;
        }

        public String b() {
            return url;
        }
    }

    /** A provisioning request: a() its data, b() the url of the provisioning server. */
    final class c {
        private final byte[] data;
        private final String url;

        public c(byte[] data, String url) {
            this.data = data;
            this.url = url;
        }

        public byte[] a() {
            return data;
        }

        public String b() {
            return url;
        }
    }
}
