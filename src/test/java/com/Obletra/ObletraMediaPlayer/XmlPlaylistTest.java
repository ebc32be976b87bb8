/*
 * Drives the player activity under Robolectric with XML playlists and checks what a playlist adds:
 * subtitle choices drawn on the caption rows, audio choices that reload another video at the same
 * position, how source names resolve, which extra buttons appear, and the error for a playlist
 * that cannot be read. Each test starts the activity from a link through the rule, then lets app
 * time pass with Device.runFor so that loading and the player's updates finish before the asserts.
 * Dialogs come from AppRun.dialog() and are clicked through Robolectric's shadow. The controls and
 * the current URL are private, so they are read by reflection.
 */
package com.Obletra.ObletraMediaPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.Obletra.VideoPlayer.MediaControls;
import com.Obletra.VideoPlayer.MediaPlayerWrapper;
import com.Obletra.VideoPlayer.PlayerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.Device;

@RunWith(RobolectricTestRunner.class)
public class XmlPlaylistTest {

    /**
     * Id of the player view under test; every helper looks the view, wrapper and media player up
     * by it through the rule.
     */
    private static final int FEATURE = R.id.ObletraMediaPlayerView1;
    @Rule
    public final AppRun run = new AppRun();
    private MovieActivity activity;

    private void play(String file) {
        // The link carries the query "title=Playlist". The 1.5 s of app time that follows lets the
        // playlist load and playback begin, which the tests assert straight after.
        activity = run.start(run.link(file, "title=Playlist"));
        Device.runFor(1500);
    }

    /** A touch on the player; the on-screen controls' buttons beside the standard ones. */
    private ViewGroup touchForButtons() {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (10, 10) is sent, with no ACTION_UP; the assert below fails the
        // test if the controls did not show.
        run.view(FEATURE).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        MediaControls controls = ReflectionHelpers.getField(run.wrapper(FEATURE), "_mediaControls");
        assertTrue(controls.isShowing());
        // The controls' last child holds the extra buttons. The tests count its children (3 with a
        // playlist, 1 with a plain file) and click child 0 to get the subtitle dialog.
        return (ViewGroup) controls.getChildAt(controls.getChildCount() - 1);
    }

    private void pressDpadCenter() {
        // A full press is sent, down then up. The tests do this before they read the fragment's
        // closed_caption and audio_language views.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    private static String[] items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        String[] items = new String[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            // Each adapter row is read by toString, in list order, so a dialog's choices can be
            // compared as one array.
            items[i] = list.getAdapter().getItem(i).toString();
        }
        return items;
    }

    private TextView row(int id) {
        // The view is looked up through the static PlayerFragment.instance at each call, so it
        // reads whatever fragment is current.
        return (TextView) PlayerFragment.instance.getView().findViewById(id);
    }

    private void seekAndShow(int millis) {
        run.wrapper(FEATURE).seekTo(millis);
        // 700 ms of app time after the seek lets the caption rows follow the new position.
        Device.runFor(700);
    }

    @Test
    public void chosenSubtitleShowsItsCueOnTheCaptionRows() {
        play("playlist.xml");
        assertTrue(run.view(FEATURE).getUrl().endsWith("/content/playlist.xml"));
        assertTrue(run.mediaPlayer(FEATURE).isPlaying());

        touchForButtons().getChildAt(0).performClick();
        AlertDialog dialog = AppRun.dialog();
        assertArrayEquals(new String[] {"None", "English", "Spanish"}, items(dialog));
        // Index 2 is "Spanish", as the order asserted above shows; index 0 would be "None".
        shadowOf(dialog).clickOnItem(2);
        Device.runFor(500);
        // At 6 s the Spanish cue's two lines fill rows 1 and 2, and row 3 stays invisible.
        seekAndShow(6000);

        assertEquals("Esta línea tiene", row(R.id.caption1).getText().toString());
        assertEquals("dos filas.", row(R.id.caption2).getText().toString());
        assertEquals(View.INVISIBLE, row(R.id.caption3).getVisibility());
    }

    @Test
    public void subtitleCuesFollowThePositionNoneClearsThemAndCancelKeepsTheChoice() {
        play("playlist.xml");
        MediaPlayerWrapper wrapper = run.wrapper(FEATURE);
        wrapper.showSubtitleDialog();
        shadowOf(AppRun.dialog()).clickOnItem(1);
        Device.runFor(500);

        // English (item 1) is chosen. At 2 s its one-line cue fills row 1 only. At 10 s no cue
        // applies, so row 1 hides.
        seekAndShow(2000);
        assertEquals("Hello.", row(R.id.caption1).getText().toString());
        assertEquals(View.INVISIBLE, row(R.id.caption2).getVisibility());
        seekAndShow(10000);
        assertEquals(View.INVISIBLE, row(R.id.caption1).getVisibility());

        wrapper.showSubtitleDialog();
        // Cancel must keep English: at 7 s the English text shows on row 1.
        AppRun.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        seekAndShow(7000);
        assertEquals("This line has", row(R.id.caption1).getText().toString());

        wrapper.showSubtitleDialog();
        // "None" hides row 1 and empties it within 500 ms, without any seek.
        shadowOf(AppRun.dialog()).clickOnItem(0);
        Device.runFor(500);
        assertEquals(View.INVISIBLE, row(R.id.caption1).getVisibility());
        assertEquals("", row(R.id.caption1).getText().toString());
    }

    @Test
    public void audioDialogReloadsTheChosenVideoAtThePosition() {
        play("playlist.xml");
        seekAndShow(42000);

        pressDpadCenter();
        PlayerFragment.instance.getView().findViewById(R.id.audio_language).performClick();
        AlertDialog dialog = AppRun.dialog();
        assertArrayEquals(new String[] {"English", "Spanish"}, items(dialog));
        shadowOf(dialog).clickOnItem(1);
        Device.runFor(1000);

        assertTrue(run.mediaPlayer(FEATURE).isPlaying());
        // Whole seconds are compared with a tolerance of 1, so any position from 41000 to 43999 ms
        // passes.
        assertEquals(42, run.mediaPlayer(FEATURE).getCurrentPosition() / 1000, 1);
        assertTrue(ReflectionHelpers.<String>getField(run.wrapper(FEATURE), "_url").endsWith("/content/feature-es.mp4"));
        Device.runFor(1500);
        // After another 1.5 s the status message must be gone, not only hidden.
        assertEquals(View.GONE, PlayerFragment.instance.getView().findViewById(R.id.statusMessageTextView).getVisibility());
    }

    @Test
    public void plainFileNamesSitBesideThePlaylistAndHttpsSourcesStayAsGiven() {
        play("names.xml");
        assertTrue(run.mediaPlayer(FEATURE).isPlaying());

        MediaPlayerWrapper wrapper = run.wrapper(FEATURE);
        // In names.xml, track 1 is a bare file name and resolves beside the playlist; track 2 is
        // an https URL and must stay exactly as written.
        wrapper.selectVideoTrack(1);
        Device.runFor(500);
        assertEquals(run.contentUrl("feature-es.mp4"), ReflectionHelpers.getField(wrapper, "_url"));
        wrapper.selectVideoTrack(2);
        Device.runFor(500);
        assertEquals("https://localhost/content/feature.mp4", ReflectionHelpers.getField(wrapper, "_url"));
    }

    @Test
    public void buttonsShowOnlyWhenThereIsSomethingToChoose() throws Exception {
        play("playlist.xml");
        assertEquals(3, touchForButtons().getChildCount());
        pressDpadCenter();
        assertEquals(View.VISIBLE, PlayerFragment.instance.getView().findViewById(R.id.closed_caption).getVisibility());
        assertEquals(View.VISIBLE, PlayerFragment.instance.getView().findViewById(R.id.audio_language).getVisibility());
        // The rule is restarted between the two starts, so the plain file is checked on its own
        // run.
        run.restart();
        play("feature.mp4");
        assertEquals(1, touchForButtons().getChildCount());
        pressDpadCenter();
        assertEquals(View.INVISIBLE, PlayerFragment.instance.getView().findViewById(R.id.closed_caption).getVisibility());
        assertEquals(View.INVISIBLE, PlayerFragment.instance.getView().findViewById(R.id.audio_language).getVisibility());
    }

    @Test
    public void aMissingOrUnparsablePlaylistGivesError599() {
        play("missing.xml");
        // Only the message's first line is compared; whatever follows the first newline is
        // ignored.
        assertEquals("Error Starting Video: Error code 599", AppRun.message(AppRun.dialog()).split("\n")[0]);
    }
}
