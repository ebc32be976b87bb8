/*
 * Robolectric tests that drive the player through DASH manifests served by the AppRun rule's stub
 * service, checking which error dialog each DRM case produces and whether it offers a second
 * button. The play helper starts a link, advances the simulated device by 2 s and returns the
 * latest dialog. Other tests call CencUtils, LicenseResponse, MediaDrmCallback and
 * SettingsValidator directly. The service's recorded requests let tests check which manifest and
 * licence calls were made.
 */
package com.Obletra.ObletraMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.Obletra.VideoPlayer.VideoPlayerControls;
import com.Obletra.VideoPlayer.playback.CencUtils;
import com.Obletra.VideoPlayer.playback.LicenseResponse;
import com.Obletra.VideoPlayer.playback.MediaDrmCallback;
import com.Obletra.VideoPlayer.validation.SettingsValidator;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.device.Device;

@RunWith(RobolectricTestRunner.class)
public class DashPlaybackTest {

    /**
     * View id of the main player, used to look up its wrapper and view through the rule.
     */
    private static final int FEATURE = R.id.ObletraMediaPlayerView1;
    /**
     * The rule owns the running activity and the stub service whose recorded requests and events
     * the tests inspect.
     */
    @Rule
    public final AppRun run = new AppRun();

    /**
     * The link always carries title=Dash followed by the extra query, so a non-empty query must
     * begin with "&", e.g. "&drmType=Marlin&filmId=FILM-101"; 2000 ms of device time lets loading
     * and error reporting finish before the dialog is read.
     */
    private AlertDialog play(String file, String query) {
        run.start(run.link(file, "title=Dash" + query));
        Device.runFor(2000);
        return AppRun.dialog();
    }

    /**
     * The negative button only shows on prompts that offer a retry, so retry=true expects it
     * VISIBLE and false expects any other visibility.
     */
    private static void assertButtons(AlertDialog prompt, boolean retry) {
        assertEquals(retry, prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
    }

    @Test
    public void widevineLicenceRefusalShowsItsCodeWithTheRetryPrompt() {
        // The stub licence endpoint refuses, and its status code 1003 is put into the message.
        AlertDialog prompt = play("widevine.mpd", "");

        assertEquals("Error Starting Video: Error Code 1003\n\nWould you like to retry?", AppRun.message(prompt));
        assertButtons(prompt, true);
        // The recorded request line shows the licence POST went to /licence/widevine and carried
        // the portal values.
        assertTrue(run.service.requests().toString().contains("POST /licence/widevine [SWANKPORTAL obletra-portal-1]"));
    }

    @Test
    public void marlinIsReportedNotSupportedWithoutRetry() {
        AlertDialog prompt = play("marlin.mpd", "&drmType=Marlin&filmId=FILM-101");

        assertEquals(activityString(R.string.marlin_not_supported), AppRun.message(prompt));
        assertButtons(prompt, false);
        // Although Marlin playback is refused, the manifest's languages still reach the wrapper,
        // in manifest order.
        assertEquals(Arrays.asList("en", "es"), run.wrapper(FEATURE).getLanguageList());
    }

    @Test
    public void marlinManifestIsFetchedOncePerUrlAndAnUnreachableOneGives716() {
        play("marlin.mpd", "&drmType=Marlin&filmId=FILM-101");
        run.view(FEATURE).getMpdForMarlin(run.contentUrl("marlin.mpd"), "es");
        Device.runFor(500);
        // Splitting the request log on the GET line gives one more piece than matches, so length -
        // 1 == 1 means a second getMpdForMarlin call for the same URL made no new request.
        assertEquals(1, run.service.requests().toString().split("GET /content/marlin.mpd").length - 1);

        // A URL the stub does not serve; this failure goes to the fragment's onError log rather
        // than a dialog, so the newest entry for that tag is checked.
        run.view(FEATURE).getMpdForMarlin(run.contentUrl("missing.mpd"), null);
        Device.runFor(500);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ObletraPlayerFragment");
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("onError Called msg: " + activityString(R.string.error_716)));
    }

    @Test
    public void unprotectedGives699MalformedGives616AndMissingLicenceSettingBuildsNoPlayer() throws Exception {
        // Only the first line is compared, since the retry question follows after a blank line.
        assertEquals(activityString(R.string.error_699), AppRun.message(play("clear.mpd", "")).split("\n")[0]);
        // Restarting resets the rule so each scenario begins with a fresh activity.
        run.restart();
        assertEquals(activityString(R.string.error_616), AppRun.message(play("malformed.mpd", "")).split("\n")[0]);
        run.restart();
        // The settings JSON lacks licence URLs, so validation fails before any player is built: no
        // ExoPlayer exists and no /licence/ request is recorded.
        String settings = "&getWidevineSettingsUrl=" + run.contentUrl("settings-without-licences.json");
        assertEquals("Error Starting Video: Missing setting CencWidevineLicenseUrl",
                AppRun.message(play("widevine.mpd", settings)).split("\n")[0]);
        assertNull(run.wrapper(FEATURE).getExoPlayer());
        assertFalse(run.service.requests().toString().contains("/licence/"));
    }

    @Test
    public void aLicenceRefusalWithoutABodyIsReportedAs699() throws Exception {
        // Loopback server on an ephemeral port (0) that answers every path with 403 and no body
        // (length -1).
        HttpServer licence = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        licence.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        licence.start();
        final List<Object> reports = new ArrayList<Object>();
        // Collects each message.obj posted to the main looper; entries only appear once the looper
        // runs, hence the runFor after the call.
        Handler handler = new Handler(Looper.getMainLooper(), message -> reports.add(message.obj));
        try {
            // Against the refusing server the call returns an empty byte array instead of
            // throwing; the failure arrives separately through the handler.
            byte[] body = new MediaDrmCallback("http://localhost:" + licence.getAddress().getPort() + "/", "portal", handler)
                    .a(com.a.a.a.d.i.a, new com.a.a.a.d.d.a_2(new byte[] {1}, ""));
            assertEquals(0, body.length);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            licence.stop(0);
        }
        // Lets the main looper deliver the queued report before it is read.
        Device.runFor(100);
        assertEquals("Error Starting Video: Error Code 699", ((Exception) reports.get(0)).getMessage());
    }

    /**
     * Expected messages come from the app's string resources, so text changes there don't break
     * the tests.
     */
    private static String activityString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void manifestRulesMarlinUrlTokenAndLicenceStatus() throws Exception {
        // Detection ignores case in the path extension and ignores the query, while an ".mpd" that
        // appears only inside a query parameter does not count.
        assertTrue(CencUtils.isDashManifest("http://host/a/b.MPD?token=1&x=y"));
        assertFalse(CencUtils.isDashManifest("http://host/a/b.mp4?file=c.mpd"));

        com.a.a.a.c.a.e parser = new com.a.a.a.c.a.e();
        // Stub manifests are read from disk through a path relative to the test working directory.
        assertTrue(CencUtils.hasProtectedTrack(parser.a("widevine.mpd", new FileInputStream("stubs/content/widevine.mpd"))));
        assertFalse(CencUtils.hasProtectedTrack(parser.a("clear.mpd", new FileInputStream("stubs/content/clear.mpd"))));

        // The result is base, "/", token, "#" and the percent-encoded manifest URL; a null token
        // or an empty base gives null instead.
        assertEquals("https://licence/marlin/TOKEN#http%3A%2F%2Fhost%2Fa.mpd",
                CencUtils.formatMarlinLicenseUrl("https://licence/marlin", "TOKEN", "http://host/a.mpd"));
        assertNull(CencUtils.formatMarlinLicenseUrl("https://licence/marlin", null, "http://host/a.mpd"));
        assertNull(CencUtils.formatMarlinLicenseUrl("", "TOKEN", "http://host/a.mpd"));

        String token = CencUtils.createEncryptedLicenseToken("FILM-101", "obletra-portal-1");
        // The decoded token is 256 bytes long, and two calls with the same input differ, so the
        // output cannot be compared to a fixed value.
        assertEquals(256, Base64.decode(token, Base64.NO_WRAP).length);
        assertFalse(token.equals(CencUtils.createEncryptedLicenseToken("FILM-101", "obletra-portal-1")));

        // A JSON body with ObletraStatusCode yields that code; a body that is not JSON yields -1.
        assertEquals(1003, new LicenseResponse(true, "{\"ObletraStatusCode\": 1003}".getBytes(StandardCharsets.UTF_8)).getStatusCode());
        assertEquals(-1, new LicenseResponse(true, "Forbidden".getBytes(StandardCharsets.UTF_8)).getStatusCode());
    }

    @Test
    public void settingsValidatorNamesTheFirstMissingSetting() {
        // Records every reported message so both the count and the order can be checked.
        final List<String> errors = new ArrayList<String>();
        VideoPlayerControls.ErrorListener listener = new VideoPlayerControls.ErrorListener() {
            @Override
            public void onErrorMessage(String errorMessage, boolean isCritical, Boolean shouldRetry) {
                errors.add(errorMessage);
            }

            @Override
            public void onPlayerError(com.Obletra.VideoPlayer.DrmFailure error) {
            }
        };
        // With every value non-empty, both checks pass and report nothing.
        assertTrue(SettingsValidator.validateClassicSettings("d", "p", "o", "l", listener));
        assertTrue(SettingsValidator.validateModularSettings("d", "o", "l", listener));
        assertTrue(errors.isEmpty());

        // Each failing call adds one message naming the missing setting: the empty second argument
        // is Portal, the null first argument DeviceId and the null third argument
        // CencMarlinLicenseUrl.
        assertFalse(SettingsValidator.validateClassicSettings("d", "", "o", "l", listener));
        assertFalse(SettingsValidator.validateModularSettings(null, "o", "l", listener));
        assertFalse(SettingsValidator.validateMarlinSettings("d", "o", null, listener));
        assertEquals(Arrays.asList("Error Starting Video: Missing setting Portal",
                "Error Starting Video: Missing setting DeviceId",
                "Error Starting Video: Missing setting CencMarlinLicenseUrl"), errors);
    }
}
