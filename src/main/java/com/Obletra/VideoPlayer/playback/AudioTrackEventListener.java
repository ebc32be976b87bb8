package com.Obletra.VideoPlayer.playback;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import com.Obletra.VideoPlayer.Logger;
import com.a.a.a.m;
import com.a.a.a.o;

/**
 * Every callback here only logs at debug level. The event each one stands for is named in its log
 * text.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioTrackEventListener implements m.a_2 {


    @Override
    public void a(final int bufferSize, final long bufferSizeMs, final long elapsedSinceLastFeedMs) {
        Logger.debug("AudioTrackEventListener", "onAudioTrackUnderrun() called with: bufferSize = [" + bufferSize + "], bufferSizeMs = [" + bufferSizeMs + "], elapsedSinceLastFeedMs = [" + elapsedSinceLastFeedMs + "]");
    }

    @Override
    public void a(MediaCodec.CryptoException e) {
        Logger.debug("AudioTrackEventListener", "onCryptoError", e);
    }

    @Override
    public void a(com.a.a.a.a.b_2.d e) {
        Logger.debug("AudioTrackEventListener", "onAudioTrackInitializationError", e);
    }

    @Override
    public void a(com.a.a.a.a.b_2.f e) {
        Logger.debug("AudioTrackEventListener", "onAudioTrackWriteError", e);
    }

    @Override
    public void a(o.a_2 e) {
        Logger.debug("AudioTrackEventListener", "onDecoderInitializationError", e);
    }

    /**
     * @param decoderName
     *            The name of the decoder that was initialized.
     * @param initializedTimestampMs
     *            Elapsed realtime in ms when initialization finished.
     * @param initializationDurationMs
     *            The time taken to initialize the decoder in ms.
     */
    @Override
    public void a(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

        // Locale is not fixed here, unlike the bandwidth log in CencPlayer.
        Logger.debug("AudioTrackEventListener", String.format("onDecoderInitialized - decoderName: %s elapsedRealtimeMs: %d initializationDurationMs: %d", decoderName, initializedTimestampMs, initializationDurationMs));
    }
}
