/*
 * Checks that each setting a DRM path needs is non-empty: classic Widevine needs four, while
 * modular Widevine and Marlin need three each. The checks are chained with &&, so they stop at the
 * first missing one. For example, with portal empty, only "Missing setting Portal" is logged and
 * sent, and the later settings are not checked.
 */
package com.Obletra.VideoPlayer.validation;

import android.text.TextUtils;

import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.VideoPlayerControls;

/**
 * Checks that the settings a DRM path needs are all present. A missing one is reported to the
 * error listener by name.
 */
public class SettingsValidator {

    public static boolean validateClassicSettings(String deviceId, String portal, String obletraPortal, String licenseUrl, VideoPlayerControls.ErrorListener errorListener) {
        return isSet("DeviceId", deviceId, errorListener)
                && isSet("Portal", portal, errorListener)
                && isSet("ObletraPortal", obletraPortal, errorListener)
                && isSet("LicenseServerUrl", licenseUrl, errorListener);
    }

    public static boolean validateModularSettings(String deviceId, String obletraPortal, String licenseUrl, VideoPlayerControls.ErrorListener errorListener) {
        return isSet("DeviceId", deviceId, errorListener)
                && isSet("ObletraPortal", obletraPortal, errorListener)
                && isSet("CencWidevineLicenseUrl", licenseUrl, errorListener);
    }

    public static boolean validateMarlinSettings(String deviceId, String obletraPortal, String licenseUrl, VideoPlayerControls.ErrorListener errorListener) {
        return isSet("DeviceId", deviceId, errorListener)
                && isSet("ObletraPortal", obletraPortal, errorListener)
                && isSet("CencMarlinLicenseUrl", licenseUrl, errorListener);
    }

    private static boolean isSet(String name, String value, VideoPlayerControls.ErrorListener errorListener) {
        // TextUtils.isEmpty treats both null and "" as missing.
        if (!TextUtils.isEmpty(value)) {
            return true;
        }
        // The setting's name goes into the message, so the user and the log see which one is
        // absent.
        String error = "Error Starting Video: Missing setting " + name;
        Logger.error("SettingsValidator", error);
        // With a null listener, the error is only logged and the method still returns false.
        if (errorListener != null) {
            errorListener.onErrorMessage(error, false, true);
        }
        return false;
    }
}
