/*
 * Logs video renderer events and holds no state. Each of the six a overloads is told apart by its
 * parameters and writes one log line naming its event. The events are a size change, dropped
 * frames, a crypto error, a decoder initialization error, first drawing to a surface and a decoder
 * initialized.
 */
package com.Obletra.VideoPlayer.playback;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.view.Surface;

import com.Obletra.VideoPlayer.Logger;
import com.a.a.a.o;
import com.a.a.a.q;

/**
 * TargetApi only silences lint for MediaCodec.CryptoException, which needs API 16. It adds no
 * runtime check.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoTrackEventListener implements q.a_2 {
    @Override
    public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // pixelWidthHeightRatio goes through %s, so the float prints by String.valueOf rules, for
        // example 1.0.
        Logger.debug("VideoTrackEventListener", String.format("onVideoSizeChanged - newSize: %dx%d unappliedRotationDegrees: %d pixelWidthHeightRatio: %s", width, height, unappliedRotationDegrees, pixelWidthHeightRatio));
    }

    @Override
    public void a(int droppedFrames, long elapsedMs) {
        // Dropped frames log at info, a level above the debug used for the other events, so they
        // still show when debug output is filtered.
        Logger.info("VideoTrackEventListener", String.format("onDroppedFrames - Count: %d elapsed: %d", droppedFrames, elapsedMs));
    }

    @Override
    public void a(MediaCodec.CryptoException e) {
        // The exception is passed to the logger as its own argument, not formatted into the
        // message.
        Logger.debug("VideoTrackEventListener", "onCryptoError", e);
    }

    @Override
    public void a(o.a_2 e) {
        Logger.debug("VideoTrackEventListener", "onDecoderInitializationError", e);
    }

    @Override
    public void a(Surface surface) {
        Logger.debug("VideoTrackEventListener", "onDrawnToSurface");
    }

    @Override
    public void a(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Logger.debug("VideoTrackEventListener", String.format("onDecoderInitialized - decoderName: %s elapsedRealtimeMs: %d initializationDurationMs: %d", decoderName, initializedTimestampMs, initializationDurationMs));
    }
}
