package com.Obletra.VideoPlayer;

import android.content.Context;

/**
 * Acquires the rights for a protected asset and reports the outcome to its listener.
 */
public interface DrmManager {

    /**
     * Outcomes go only to this listener, so set it before initialize.
     */
    void setListener(DrmListener listener);

    boolean initialize(Context context, String url);

    interface DrmListener {
        void onDrmStatus(int status, String msg);

        void onDrmError(DrmFailure error);
    }
}
