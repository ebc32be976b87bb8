/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a;

import android.media.MediaCodec;
import android.os.Handler;

import com.a.a.a.b.f;
import com.a.a.a.d.i;

/** The audio renderer. */
public class m extends o {

    public interface a_2 {
        void a(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

        void a(MediaCodec.CryptoException e);

        void a(com.a.a.a.a.b_2.d e);

        void a(com.a.a.a.a.b_2.f e);

        void a(o.a_2 e);

        void a(String decoderName, long initializedTimestampMs, long initializationDurationMs);
    }

    public m(f source, n selector) {
        super(source, null);
    }

    public m(f source, n selector, i<?> drmSessionManager, boolean playClearSamplesWithoutKeys,
             Handler eventHandler, a_2 eventListener) {
        // Ignores the selector and listener, unlike ExoPlayer.
        super(source, drmSessionManager);
    }
}
