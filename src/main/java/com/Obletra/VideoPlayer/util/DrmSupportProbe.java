package com.Obletra.VideoPlayer.util;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.util.UUID;

/**
 * Requires API 18.
 */
class DrmSupportProbe {

    /**
     * Support is tested by constructing a MediaDrm. The instance is never released.
     */
    @TargetApi(18)
    public static boolean isSchemeSupported(UUID drmUuid) {
        try {
            new MediaDrm(drmUuid);
            return true;
        } catch (UnsupportedSchemeException ex) {
            return false;
        }
    }
}
