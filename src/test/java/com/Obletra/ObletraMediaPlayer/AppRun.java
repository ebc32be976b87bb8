package com.Obletra.ObletraMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.Obletra.VideoPlayer.MediaPlayerWrapper;
import com.Obletra.VideoPlayer.PlayerFragment;
import com.Obletra.VideoPlayer.PlayerView;

import java.io.IOException;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Device;
import stubs.server.ServiceStandIn;

/**
 * A test's rule: a new device and service stand-in for each test, to run the app from a link
 * against as the host would, and to read what it shows.
 */
class AppRun extends ExternalResource {

    ServiceStandIn service;
    ActivityController<? extends MovieActivity> controller;

    @Override
    protected void before() throws IOException {
        service = ServiceStandIn.start();
        Device.install();
    }

    @Override
    protected void after() {
        service.stop();
        // The fragment keeps this flag in a static field; a new app run starts without it.
        ReflectionHelpers.setStaticField(PlayerFragment.class, "fragmentCreated", false);
    }

    /** Another app run in the same test, on a new device and service. */
    void restart() throws IOException {
        // after then before, so the service is stopped and the static flag reset before new ones
        // start.
        after();
        before();
    }

    /** A link to a content file of the stand-in, with the query given and its serviceBaseUrl. */
    String link(String file, String query) {
        // The link's host is the service's authority, and serviceBaseUrl repeats its base, so both
        // point at the same server.
        return "obletra://" + Uri.parse(service.baseUrl()).getEncodedAuthority() + "/content/" + file + "?"
                + query + "&serviceBaseUrl=" + service.baseUrl();
    }

    String contentUrl(String file) {
        return service.baseUrl() + "/content/" + file;
    }

    MovieActivity start(String link) {
        return start(MovieActivity.class, link);
    }

    <T extends MovieActivity> T start(Class<T> activityClass, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(RuntimeEnvironment.getApplication(), activityClass);
        // setup() drives the activity through create, start and resume before it is returned.
        ActivityController<T> started = Robolectric.buildActivity(activityClass, intent).setup();
        controller = started;
        return started.get();
    }

    PlayerView view(int id) {
        // Goes through the static PlayerFragment.instance, so it reads the fragment of the latest
        // started run.
        return (PlayerView) PlayerFragment.instance.getView().findViewById(id);
    }

    MediaPlayerWrapper wrapper(int id) {
        // Reads the view's private "player" field by name; renaming that field breaks this at run
        // time, not at compile time.
        return ReflectionHelpers.getField(view(id), "player");
    }

    MediaPlayer mediaPlayer(int id) {
        return wrapper(id).getMediaPlayer();
    }

    /** The device's media: bumpers of one length, everything else of another. */
    static void mediaLengths(final int bumperMillis, final int otherMillis) {
        // Decided by data source: any path containing "bumper" gets bumperMillis. The 100 is the
        // preparation delay in milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                ReflectionHelpers.<String>getField(source, "dataSource").contains("bumper") ? bumperMillis : otherMillis, 100));
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null unless the latest dialog is still showing, so a dismissed one does not count.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
