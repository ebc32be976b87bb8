/*
 * Exercises progressive MP4 playback through the AppRun stub service: resuming from a position
 * posted beforehand, position reports and the single PlayComplete event, bumpers played before the
 * feature, and where settings are fetched from. storePosition posts a PlayInfo to the same
 * endpoint the player reads, so a later start picks it up. Time advances only through
 * Device.runFor, and positions are compared in whole seconds with a 1 s tolerance.
 */
package com.Obletra.ObletraMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import com.Obletra.VideoPlayer.PlayerFragment;
import com.Obletra.VideoPlayer.PlayerView;
import com.Obletra.VideoPlayer.model.PlayInfo;
import com.Obletra.VideoPlayer.service.PlayInfoPoster;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.Device;

@RunWith(RobolectricTestRunner.class)
public class ProgressivePlaybackTest {

    @Rule
    public final AppRun run = new AppRun();

    /**
     * Posts the position in seconds under this device's id and the file's content URL, then runs
     * 300 ms so the post lands before any activity starts.
     */
    private void storePosition(String file, int seconds) {
        PlayInfo playInfo = new PlayInfo();
        playInfo.setDeviceId(Device.ANDROID_ID);
        playInfo.setContentUrl(run.contentUrl(file));
        playInfo.setPlaybackPosition(seconds);
        new PlayInfoPoster(null, null).postPlayInfo(run.service.baseUrl() + "/services/s3services/mobile/postplayinfo", playInfo);
        Device.runFor(300);
    }

    /** The fragment reports every 30 s; this restarts the view's report loop at every second. */
    private static void reportEverySecond(PlayerView view) {
        view.stopOffsetCallbackLoop();
        view.setOnProgressOffsetListener(PlayerFragment.instance, 1);
        view.pause(false);
    }

    /**
     * Integer division truncates, e.g. 121999 ms gives 121.
     */
    private static int seconds(int millis) {
        return millis / 1000;
    }

    @Test
    public void linkPlaysTheFeatureFromTheStoredPosition() {
        // Stored at 120 s; after 2000 ms of play the position reads about 121 s.
        storePosition("feature.mp4", 120);

        MovieActivity activity = run.start(run.link("feature.mp4", "title=Feature&displayAppSplashLogo=false"));
        // With displayAppSplashLogo=false the logo is INVISIBLE at once, before any device time
        // passes.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.company_logo).getVisibility());
        Device.runFor(2000);

        assertEquals("Feature", activity.getSupportActionBar().getTitle());
        View status = PlayerFragment.instance.getView().findViewById(R.id.statusMessageTextView);
        assertEquals(View.GONE, status.getVisibility());
        assertTrue(run.mediaPlayer(R.id.ObletraMediaPlayerView1).isPlaying());
        assertEquals(121, seconds(run.mediaPlayer(R.id.ObletraMediaPlayerView1).getCurrentPosition()), 1);
    }

    @Test
    public void resumeStartsFromZeroNearTheEndAndPausingKeepsThePosition() {
        // A stored 450 s counts as near the end, so playback starts from 0 and reads about 1 s
        // after 2000 ms.
        storePosition("feature.mp4", 450);
        run.start(run.link("feature.mp4", "title=Feature"));
        Device.runFor(2000);
        assertEquals(1, seconds(run.mediaPlayer(R.id.ObletraMediaPlayerView1).getCurrentPosition()), 1);

        // Seeks to 100 s; pause and resume must continue from there, about 101 s, rather than from
        // a stored or zero position.
        run.view(R.id.ObletraMediaPlayerView1).setCurrentPosition(100000);
        Device.runFor(300);
        run.controller.pause();
        run.controller.resume();
        Device.runFor(2000);

        assertEquals(101, seconds(run.mediaPlayer(R.id.ObletraMediaPlayerView1).getCurrentPosition()), 1);
    }

    /** Records what the player hands its client. */
    public static class RecordingMovieActivity extends MovieActivity {
        /**
         * Offsets in the order they fire, so the last one is the newest report.
         */
        final List<Integer> offsets = new ArrayList<Integer>();

        @Override
        public void onOffsetFired(int offset) {
            offsets.add(offset);
        }
    }

    @Test
    public void reportsPostThePositionAndOnePlayCompleteNearTheEnd() throws Exception {
        // The title is percent-encoded UTF-8, and the PlayComplete label later carries it decoded
        // as "Café".
        RecordingMovieActivity activity = run.start(RecordingMovieActivity.class, run.link("feature.mp4", "title=Caf%C3%A9"));
        Device.runFor(1000);
        PlayerView view = run.view(R.id.ObletraMediaPlayerView1);
        reportEverySecond(view);
        // With the 1 s report loop, jumping to 200 s makes the last offset about 201, and that
        // same number appears as a posted PlaybackPosition.
        view.setCurrentPosition(200000);
        Device.runFor(1500);

        int offset = activity.offsets.get(activity.offsets.size() - 1);
        assertEquals(201, offset, 1);
        assertTrue(run.service.requests().toString().contains("\"PlaybackPosition\":" + offset));
        // Position reports post no events before the end zone.
        assertTrue(run.service.events().isEmpty());

        // At 545 s the end zone is reached; 3000 ms of further reports still produce exactly one
        // PlayComplete event.
        view.setCurrentPosition(545000);
        Device.runFor(3000);
        assertEquals(1, run.service.events().size());
        assertTrue(run.service.events().get(0).contains("\"action\":\"PlayComplete\""));
        assertTrue(run.service.events().get(0).contains("\"label\":\"Café\""));
    }

    @Test
    public void bumpersPlayFirstFromZeroWithoutReportsAndTheLastEndClosesTheActivity() {
        // Bumpers last 2000 ms and the feature 3000 ms here, which fixes the timings below.
        AppRun.mediaLengths(2000, 3000);
        // A stored bumper position is posted, yet the bumper still starts at 0.
        storePosition("bumper1.mp4", 1);
        // Several bumper URLs are passed in one parameter, separated by ";".
        String bumpers = run.contentUrl("bumper1.mp4") + ";" + run.contentUrl("bumper2.mp4");
        MovieActivity activity = run.start(run.link("feature.mp4", "title=Feature&bumperUrl=" + bumpers));
        Device.runFor(500);
        PlayerView bumperView = run.view(R.id.BumperPlayerView);
        reportEverySecond(bumperView);

        assertEquals(View.VISIBLE, bumperView.getVisibility());
        assertTrue(bumperView.getUrl().endsWith("bumper1.mp4"));
        assertEquals(0, seconds(run.mediaPlayer(R.id.BumperPlayerView).getCurrentPosition()));
        // By 4000 ms the second bumper has taken over; 3000 ms later the bumper view is gone and
        // the feature is loaded.
        Device.runFor(3500);
        assertTrue(bumperView.getUrl().endsWith("bumper2.mp4"));
        Device.runFor(3000);
        assertEquals(View.GONE, bumperView.getVisibility());
        assertTrue(run.view(R.id.ObletraMediaPlayerView1).getUrl().endsWith("feature.mp4"));
        // Only the position stored above was posted: the bumpers report nothing.
        assertEquals(1, run.service.requests().toString().split("postplayinfo").length - 1);

        // Once the 3 s feature ends, the activity finishes with no user action.
        Device.runFor(4000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aContentUrlWithItsOwnMixedCaseQueryIsLoadedAsGivenAndResumes() {
        // The content URL has its own mixed-case query; passed percent-encoded in the url
        // parameter, it must be loaded unchanged and the position stored under that exact URL must
        // be found.
        String content = run.contentUrl("feature.mp4?Token=AbC&part=2");
        storePosition("feature.mp4?Token=AbC&part=2", 120);
        run.start(run.link("feature.mp4", "title=Feature&url=" + Uri.encode(content)));
        Device.runFor(2000);

        assertEquals(content, run.view(R.id.ObletraMediaPlayerView1).getUrl());
        assertEquals(121, seconds(run.mediaPlayer(R.id.ObletraMediaPlayerView1).getCurrentPosition()), 1);
    }

    @Test
    public void withoutServiceBaseUrlTheContentHostAndPortServeTheSettings() throws Exception {
        String authority = Uri.parse(run.service.baseUrl()).getEncodedAuthority();
        run.start("obletra://" + authority + "/content/feature.mp4?title=Feature");
        Device.runFor(2000);
        assertTrue(run.mediaPlayer(R.id.ObletraMediaPlayerView1).isPlaying());

        run.restart();
        authority = Uri.parse(run.service.baseUrl()).getEncodedAuthority();
        // The link has no content path, so even with serviceBaseUrl given the start ends in a 404
        // prompt.
        run.start("obletra://" + authority + "?title=Root&serviceBaseUrl=" + run.service.baseUrl());
        Device.runFor(1500);
        assertTrue(AppRun.message(AppRun.dialog()).startsWith("Error Starting Video: Error Code 404"));
    }

    @Test
    public void anUrlThatDoesNotAnswerReports404() {
        // missing.mp4 is not served, so loading fails with 404 within 1500 ms.
        run.start(run.link("missing.mp4", "title=Missing"));
        Device.runFor(1500);

        assertNotNull(AppRun.dialog());
        assertTrue(AppRun.message(AppRun.dialog()).startsWith("Error Starting Video: Error Code 404"));
    }
}
