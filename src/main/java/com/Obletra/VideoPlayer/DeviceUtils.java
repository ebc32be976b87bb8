/*
 * Maps a DrmType to the name string the DRM code and services use, and tells whether the device
 * runs in television UI mode.
 */
package com.Obletra.VideoPlayer;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

public class DeviceUtils {

    /**
     * The DRM names used by DrmUtilities and the services. No type gives "Unknown".
     */
    public static String toDrmString(DrmType drmType) {
        if (drmType == null) {
            return "Unknown";
        }
        // UNENCRYPTED_MP4 has no case, so it falls to default and gives "None", unlike null, which
        // gives "Unknown".
        switch (drmType) {
            case WIDEVINE_CLASSIC:
                return "WidevineClassic";
            case WIDEVINE_MODULAR:
                return "WidevineModular";
            case MARLIN:
                return "Marlin";
            default:
                return "None";
        }
    }

    public static boolean isTv(View view) {
        return isAndroidTv(view.getContext());
    }

    /**
     * True only when the UiModeManager's current mode type is UI_MODE_TYPE_TELEVISION.
     */
    public static boolean isAndroidTv(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
