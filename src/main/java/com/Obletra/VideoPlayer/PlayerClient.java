package com.Obletra.VideoPlayer;

/**
 * Implemented by the activity that hosts the PlayerFragment.
 */
public interface PlayerClient {

    void onClose();

    /**
     * showRetry is a boxed Boolean, so callers may pass null.
     */
    void onError(String message, boolean retryable, Boolean showRetry);

    void onOffsetFired(int offset);
}
