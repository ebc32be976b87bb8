/*
 * Probes which DRM systems the device can use and reports them by name. getSupportedDrmTypes runs
 * four checks in a fixed order and adds a label for each one that passes. Widevine and PlayReady
 * CENC are checked through MediaDrm, Marlin through DefaultMarlinSupport, and Widevine Classic
 * through the DrmManagerClient engine names. The API-level guards make the CENC checks return
 * false below JELLY_BEAN_MR2 and the Marlin check return false below JELLY_BEAN.
 */
package com.Obletra.VideoPlayer.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.drm.DrmManagerClient;
import android.os.Build;
import android.text.TextUtils;

import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.playback.DefaultMarlinSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Gets DRM info for a device: Widevine, Playready, etc...
 */
public class DrmUtilities {

    /**
     * The two UUIDs are the scheme identifiers passed to MediaDrm by isCencSupported; each is
     * built from its most and least significant 64-bit halves.
     */
    public final static UUID widevineUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
    public final static UUID playreadyUuid = new UUID(-7348484286925749626L, -6083546864340672619L);

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean isMarlinSupported() {
        Logger.debug("DrmUtilities", "isMarlinSupported() called");
    // Below JELLY_BEAN the check reports unsupported without creating a DefaultMarlinSupport.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Logger.debug("DrmUtilities", "isMarlinSupported() returned: " + false);
            return false;
    }
    else {
        boolean marlinSupported = new DefaultMarlinSupport().isSupported();
        Logger.debug("DrmUtilities", "isMarlinSupported() returned: " + marlinSupported);
        return marlinSupported;
    }
    }

    public static boolean isWidevineClassicSupported(Context context) {
        Logger.debug("DrmUtilities", "isWidevineClassicSupported() called");

        // The engine names are read before release; the loop only uses the array already returned.
        DrmManagerClient drmclient = new DrmManagerClient(context);
        //getAvailableDrmEngines lists all the DRM plugins
        String[] drmEngines = drmclient.getAvailableDrmEngines();
        drmclient.release();

        for (String drmEngine : drmEngines) {
            // Lowercasing with Locale.US keeps the match independent of the device language; any
            // engine name containing widevine counts.
            if (drmEngine.toLowerCase(Locale.US).contains("widevine")) {
                Logger.debug("DrmUtilities", "isWidevineClassicSupported() returned: " + true);
                return true;
            }
        }
        Logger.debug("DrmUtilities", "isWidevineClassicSupported() returned: " + false);
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean isCencSupported(UUID drmUuid) {
        Logger.debug("DrmUtilities", "isCencSupported() called with: drmUuid = [" + drmUuid + "]");
        // Guards the MediaDrm probe, which needs API 18; older devices get false without a
        // MediaDrm being constructed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.debug("DrmUtilities", String.format("isCencSupported() returned: false for drmUuid %s", drmUuid));
            return false;
        }
        else {
            boolean cencSupported = DrmSupportProbe.isSchemeSupported(drmUuid);
            Logger.debug("DrmUtilities", String.format("isCencSupported() returned: %s for drmUuid %s", cencSupported, drmUuid));
            return cencSupported;
        }
    }

    /**
     * Example: a device that passes only the Widevine CENC and Widevine Classic checks gets
     * [WidevineModular, WidevineClassic]. If no check passes, the list is empty rather than null.
     */
    public static List<String> getSupportedDrmTypes(Context context) {
        Logger.debug("DrmUtilities", "getSupportedDrmTypes() called");
        List<String> supportedDrmTypes = new ArrayList<String>();

        if (isCencSupported(widevineUuid)) {
            supportedDrmTypes.add("WidevineModular");
        }
        if (isCencSupported(playreadyUuid)) {
            supportedDrmTypes.add("Playready");
        }
        if (isMarlinSupported()) {
            supportedDrmTypes.add("Marlin");
        }
        if (isWidevineClassicSupported(context)) {
            supportedDrmTypes.add("WidevineClassic");
        }

        Logger.debug("DrmUtilities", "getSupportedDrmTypes() returned: [" + TextUtils.join(", ", supportedDrmTypes) + "]");
        return supportedDrmTypes;
    }
}
