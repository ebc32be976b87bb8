/*
 * Robolectric tests of the content-id lookup. A link carrying contentId is posted with the device
 * description to the ContentPlaybackDetails service and rebuilt from the answer, while a failed
 * lookup leaves the link as given. FilmMetadataService is also tested reading cast metadata by
 * content id.
 */
package com.Obletra.ObletraMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.Obletra.ObletraMediaPlayer.Models.ChromecastMetadata;
import com.Obletra.ObletraMediaPlayer.Services.FilmMetadataService;
import com.Obletra.VideoPlayer.PlayerFragment;
import com.Obletra.VideoPlayer.service.ServiceCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.Device;

@RunWith(RobolectricTestRunner.class)
public class ContentLookupTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void contentIdLookupPostsTheDeviceAndPlaysTheRebuiltLink() {
        // sessionId is URL-encoded, so its = and & stay inside one query value.
        String link = run.link("lookup", "title=Lookup&contentId=101&sessionId=a%3Db%26c");
        run.start(link);
        Device.runFor(2000);

        // The body sends the content id as a number, the device fields in upper camel case,
        // OsVersion as the SDK level, and the DRM names the app supports.
        assertTrue(run.service.requests().contains("POST /services/s3services/mobile/ContentPlaybackDetails "
                + "{\"ContentId\":101,\"DeviceInfo\":{\"Os\":\"Android\",\"OsVersion\":\"" + Build.VERSION.SDK_INT
                + "\",\"Manufacturer\":\"" + Build.MANUFACTURER + "\",\"Model\":\"" + Build.MODEL + "\"},"
                + "\"SupportedDrms\":[\"WidevineModular\",\"Playready\",\"WidevineClassic\"]}"));
        // The rebuilt link swaps the lookup file for the returned feature.mp4 and appends drmType
        // and filmId. %3A and %2F are decoded so that it compares with the plain link.
        assertEquals(link.replace("/content/lookup?", "/content/feature.mp4?") + "&drmType=None&filmId=FILM-101",
                PlayerFragment.instance.compositeUri.toString().replace("%3A", ":").replace("%2F", "/"));
        assertTrue(run.mediaPlayer(R.id.ObletraMediaPlayerView1).isPlaying());
    }

    @Test
    public void aFailedLookupPlaysTheLinkAsGiven() {
        String unknown = run.link("feature.mp4", "title=Lookup&contentId=999");
        run.start(unknown);
        Device.runFor(1500);
        assertEquals(unknown, PlayerFragment.instance.compositeUri.toString());
        assertTrue(run.mediaPlayer(R.id.ObletraMediaPlayerView1).isPlaying());

        // Port 1 on localhost makes the lookup fail to connect, and the link must still be used
        // unchanged.
        String serviceDown = unknown.replace("contentId=999&serviceBaseUrl=" + run.service.baseUrl(),
                "contentId=101&serviceBaseUrl=http://localhost:1");
        run.start(serviceDown);
        Device.runFor(1500);
        assertEquals(serviceDown, PlayerFragment.instance.compositeUri.toString());
    }

    @Test
    public void castMetadataIsReadForTheContentIdAndNullOnFailure() {
        final List<ChromecastMetadata> results = new ArrayList<ChromecastMetadata>();
        ServiceCallback<ChromecastMetadata> callback = new ServiceCallback<ChromecastMetadata>() {
            @Override
            public void onServiceEvent(ChromecastMetadata metadata) {
                results.add(metadata);
            }
        };
        // Each call waits 500 ms, so the results list fills in call order: index 0 for id 101 and
        // index 1 for id 999.
        new FilmMetadataService(run.service.baseUrl(), callback).execute(101);
        Device.runFor(500);
        new FilmMetadataService(run.service.baseUrl(), callback).execute(999);
        Device.runFor(500);

        assertEquals("Feature", results.get(0).getTitle());
        assertEquals("OBLETRA01", results.get(0).getAppId());
        assertEquals(run.contentUrl("feature.mp4"), results.get(0).getContentAssetUrl());
        // The unknown id 999 reaches the callback as null rather than as an exception.
        assertNull(results.get(1));
    }
}
