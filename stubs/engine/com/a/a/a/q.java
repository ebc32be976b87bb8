/* Stand-in for the media engine the app was built on (ExoPlayer 1.5, not served), under the names the app calls. */
package com.a.a.a;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.a.a.a.b.f;
import com.a.a.a.d.i;

/** The video renderer. Message 1 hands it the surface to draw on. */
public class q extends o {

    public interface a_2 {
        void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void a(int droppedFrames, long elapsedMs);

        void a(MediaCodec.CryptoException e);

        void a(o.a_2 e);

        void a(Surface surface);

        void a(String decoderName, long initializedTimestampMs, long initializationDurationMs);
    }

    private Surface surface;

    public q(Context context, f source, n selector, int scalingMode) {
        super(source, null);
    }

    public q(Context context, f source, n selector, int scalingMode, long allowedJoiningTimeMs,
             i<?> drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
             a_2 eventListener, int maxDroppedFrameCountToNotify) {
        // Ignores the scaling mode, selector and listener, unlike ExoPlayer.
        super(source, drmSessionManager);
    }

    @Override
    void handleMessage(int messageType, Object message) {
        if (messageType == 1) {
            // The surface is only kept, and nothing is drawn on it.
            surface = (Surface) message;
        }
    }
}
