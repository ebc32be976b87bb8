/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a;

import android.os.Looper;

/** The player. */
public interface h_2 {

    /** Makes players. */
    final class b_2 {
        private b_2() {
        }

        public static h_2 a(int rendererCount, int minBufferMs, int minRebufferMs) {
            // Buffer durations are ignored here, while ExoPlayer buffers that long before playing.
            return new SimplePlayer(rendererCount);
        }
    }

    /** Player events, delivered on the thread that made the player. */
    interface c {
        void a(boolean playWhenReady, int playbackState);

        void a();

        void a(g_2 error);
    }

    void a(c listener);

    void b(c listener);

    void a(z[] renderers);

    void a(z target, int messageType, Object message);

    void a(boolean playWhenReady);

    boolean b();

    void a(long positionMs);

    Looper a();

    int a(int trackType);

    r a(int trackType, int index);

    int b(int trackType);

    void b(int trackType, int index);

    void c();

    long d();

    long e();

    long f();

    int g();
}
