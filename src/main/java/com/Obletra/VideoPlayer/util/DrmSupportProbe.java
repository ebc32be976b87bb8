package com.Obletra.VideoPlayer.util;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;

import java.util.UUID;

/**
 * Requires API 18.
 */
class DrmSupportProbe {

    /**
     * Support is tested by constructing a MediaDrm, which is released at once.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean isSchemeSupported(UUID drmUuid) {
        try {
            new MediaDrm(drmUuid).release();
            return true;
        } catch (UnsupportedSchemeException ex) {
            return false;
        }
    }
}
