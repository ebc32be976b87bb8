/*
 * Robolectric tests of Widevine classic playback through the app. They cover the rights request
 * the engine posts; the dialogs shown for refused rights, a missing engine or missing settings;
 * and how reported DRM errors are gathered into one prompt, then retried automatically or shown
 * without retry. Each test gets a fresh device and service from the AppRun rule.
 */
package com.Obletra.ObletraMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.drm.DrmErrorEvent;
import android.view.View;

import com.Obletra.VideoPlayer.DrmFailure;
import com.Obletra.VideoPlayer.PlayerFragment;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.device.Device;
import stubs.device.ShadowDrmManagerClient;

@RunWith(RobolectricTestRunner.class)
public class ClassicPlaybackTest {

    @Rule
    public final AppRun run = new AppRun();

    /**
     * Starts MovieActivity from a link titled Classic plus the extra query, then lets the device
     * run for 3 s so that loading and the rights request finish.
     */
    private MovieActivity play(String file, String query) {
        MovieActivity activity = run.start(run.link(file, "title=Classic" + query));
        Device.runFor(3000);
        return activity;
    }

    /**
     * The prompt's negative button is the retry choice, so its visibility tells whether a retry is
     * offered.
     */
    private static boolean hasRetry(AlertDialog prompt) {
        return prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE;
    }

    @Test
    public void httpsWvmAsksTheEngineForRightsAndTheRefusalCodeShowsWithRetry() {
        play("feature.wvm", "&contentUrlScheme=https");

        // Keeps the text after the first POST to /licence/wvproxy, which is the rights request, so
        // its form fields can be checked below. The asset key is URL-encoded, with %3A%2F%2F
        // standing for "://".
        String rightsRequest = run.service.requests().toString().split("POST /licence/wvproxy ")[1];
        assertTrue(rightsRequest.contains("WVAssetURIKey=widevine%3A%2F%2Flocalhost%3A"));
        assertTrue(rightsRequest.contains("WVDeviceIDKey=" + Device.ANDROID_ID));
        assertTrue(rightsRequest.contains("WVPortalKey=obletra"));
        assertTrue(rightsRequest.contains("WVCAUserDataKey=obletra-portal-1"));
        AlertDialog prompt = AppRun.dialog();
        assertTrue(AppRun.message(prompt).startsWith("Error code: 1003, Type: 2006"));
        assertTrue(hasRetry(prompt));
    }

    @Test
    public void aProgressiveSourceAfterAClassicOneInTheSameViewPlaysAsProgressive() {
        play("feature.wvm", "");
        // Loads a progressive MP4 into the same view that held the classic source.
        run.view(R.id.ObletraMediaPlayerView1).loadSource(run.contentUrl("feature.mp4"), 0, "Feature", false);
        Device.runFor(1500);

        assertTrue(run.mediaPlayer(R.id.ObletraMediaPlayerView1).isPlaying());
    }

    @Test
    public void aDeviceWithoutTheWidevineEngineShowsNotSupportedAndItsButtonFinishes() {
        ShadowDrmManagerClient.setWidevineInstalled(false);
        MovieActivity activity = play("feature.wvm", "");

        AlertDialog dialog = AppRun.dialog();
        assertEquals(activity.getString(R.string.widevineNotSupported), AppRun.message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.runFor(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingClassicSettingsGiveTheValidatorMessageAndNoRightsRequest() {
        // This settings file has no licence URLs, so validation must stop before any request under
        // /licence/ is made.
        play("feature.wvm", "&getWidevineSettingsUrl=" + run.contentUrl("settings-without-licences.json"));

        assertEquals("Error Starting Video: Missing setting LicenseServerUrl", AppRun.message(AppRun.dialog()).split("\n")[0]);
        assertFalse(run.service.requests().toString().contains("/licence/"));
    }

    private static DrmFailure failure(int code, int eventType) {
        return new DrmFailure(code, new DrmErrorEvent(0, eventType, "refused"));
    }

    @Test
    public void errorsGatheredFor2SecondsDropUnknownsAndTheCodeDecidesTheRetry() {
        play("feature.mp4", "");
        // An error with no code, which the test expects to be dropped from the gathered message.
        PlayerFragment.instance.onPlayerError(new DrmFailure(new DrmErrorEvent(0, 2006, "no code")));
        Device.runFor(1000);
        PlayerFragment.instance.onPlayerError(failure(1003, 2006));
        // At 2.5 s, past the 2 s gathering window opened by the first error, only the 1003 error
        // appears in the prompt, with retry offered.
        Device.runFor(1500);
        assertEquals("Error code: 1003, Type: 2006\n\n\nWould you like to retry?", AppRun.message(AppRun.dialog()));
        PlayerFragment.instance.onPlayerError(failure(44, 2006));
        Device.runFor(2500);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ObletraPlayerFragment");
        assertEquals("onError Called msg: Error code: 44, Type: 2006\n automaticallyRetry: false ableToRetry: false",
                logs.get(logs.size() - 1).msg);

        MovieActivity retried = play("feature.mp4", "");
        // Code 8 with event type 2008 is expected to retry automatically: a retrying toast
        // appears, and the activity finishes and relaunches itself with retryCount 1.
        PlayerFragment.instance.onPlayerError(failure(8, 2008));
        Device.runFor(2500);
        assertEquals(retried.getString(R.string.retrying), ShadowToast.getTextOfLatestToast());
        assertTrue(retried.isFinishing());
        Intent relaunch = shadowOf(retried).getNextStartedActivity();
        assertEquals(1, relaunch.getIntExtra("retryCount", 0));

        play("feature.mp4", "");
        // Code 44 on its own gives a prompt with no retry button and no retry question.
        PlayerFragment.instance.onPlayerError(failure(44, 2006));
        Device.runFor(2500);
        assertFalse(hasRetry(AppRun.dialog()));
        assertEquals("Error code: 44, Type: 2006\n", AppRun.message(AppRun.dialog()));
    }
}
